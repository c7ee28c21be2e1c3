package com.dallemex.mylio;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to help create file chooser intents
 */
public class AppChooserIntentBuilder
{
	// Filters targets of the intent, and removes the Mylio app itself
	@FunctionalInterface
	private interface ResolveFilter
	{
		boolean accept(ResolveInfo target);
	}

	private final String mPackageName;
	private final PackageManager mPackageManager;
	private final ResolveFilter mFilter;
	private String mTitle;

	private final List<Intent> mIntents;
	private final Map<Intent, String> mIntentLabels;

	public static AppChooserIntentBuilder from(Context context)
	{
		App app = App.get(context);
		return new AppChooserIntentBuilder(app);
	}

	private AppChooserIntentBuilder(@NonNull Application application)
	{
		mPackageName = application.getPackageName();
		mPackageManager = application.getPackageManager();

		// Returns true if the resolve info 'target' should remain in the chooser list
		mFilter = target -> !target.activityInfo.packageName.startsWith(mPackageName);

		mTitle = "";
		mIntents = new ArrayList<>();
		mIntentLabels = new HashMap<>();
	}

	/**
	 * Set the title of the new intent
	 */
	public AppChooserIntentBuilder setTitle(@NonNull String title)
	{
		mTitle = title;
		return this;
	}

	/**
	 * Add an intent to the list of intents
	 * @param intent an intent to add to the list
	 */
	public AppChooserIntentBuilder addIntent(Intent intent)
	{
		mIntents.add(intent);
		return this;
	}

	/**
	 * Add an intent to the list of intents with a label to be used for the intent
	 * @param intent an intent to add to the list
	 * @param label the label used for the specified intent, appended to the app name in parentheses
	 */
	public AppChooserIntentBuilder addIntent(Intent intent, String label)
	{
		mIntents.add(intent);
		mIntentLabels.put(intent, label);
		return this;
	}

	/**
	 * Build a chooser intent from the list of intents.
	 * @return an intent with ACTION_CHOOSER, and an EXTRA_INITIAL_INTENTS array when there is more than one target
	 * @throws ActivityNotFoundException
	 * @throws NullPointerException
	 */
	public Intent build() throws ActivityNotFoundException, NullPointerException
	{
		// No intents gives the same ActivityNotFoundException as when no other app can handle any
		// of them.
		if (mIntents.isEmpty())
		{
			// There are no intents from which to choose
			throw new ActivityNotFoundException();
		}

		return createExternalChooser(mIntents, mTitle);
	}

	@NonNull
	private Intent createExternalChooser(List<Intent> targetIntents, String title)
			throws ActivityNotFoundException, NullPointerException
	{
		List<Intent> chooserIntents = new ArrayList<>();
		for (Intent targetIntent : targetIntents)
		{
			List<Intent> intentsForType = findTargets(targetIntent);
			chooserIntents.addAll(intentsForType);
		}

		if (chooserIntents.isEmpty())
		{
			throw new ActivityNotFoundException();
		}
		else
		{
			// createChooser takes a single target. The last one found becomes that target, and the
			// rest go into EXTRA_INITIAL_INTENTS. With three targets, the third is passed to
			// createChooser and the first two become extras.
			Intent lastIntent = chooserIntents.remove(chooserIntents.size() - 1);
			Intent chooserIntent = Intent.createChooser(lastIntent, title);
			if (!chooserIntents.isEmpty())
			{
				chooserIntent.putExtra(
					Intent.EXTRA_INITIAL_INTENTS,
					chooserIntents.toArray(new Intent[0]));
			}
			return chooserIntent;
		}
	}

	@NonNull
	private List<Intent> findTargets(Intent originalIntent)
	{
		List<Intent>intentList = new ArrayList<>();

		// Flags 0 means every matching activity is listed, before the filter removes this app.
		List<ResolveInfo> resInfoList = mPackageManager.queryIntentActivities(originalIntent, 0);

		for (ResolveInfo target : resInfoList)
		{
			if (!mFilter.accept(target))
				continue;

			// Each target gets its own copy, so setting its component leaves the caller's intent
			// unchanged.
			Intent targetIntent = new Intent(originalIntent);
			ComponentName componentName =
				new ComponentName(target.activityInfo.packageName, target.activityInfo.name);

			targetIntent.setComponent(componentName);

			// Intent does not override equals, so a label is found only for the same instance that
			// was passed to addIntent.
			if (mIntentLabels.containsKey(originalIntent))
			{
				CharSequence fullLabel = target.loadLabel(mPackageManager);
				// An app labelled "Photos" with the label "Edit" shows as "Photos (Edit)".
				CharSequence modifiedLabel = TextUtils.concat(fullLabel, String.format(" (%s)", mIntentLabels.get(originalIntent)));

				intentList.add(new LabeledIntent(targetIntent, target.activityInfo.packageName, modifiedLabel, target.icon));
			}
			else
			{
				intentList.add(targetIntent);
			}
		}

		return intentList;
	}
}
