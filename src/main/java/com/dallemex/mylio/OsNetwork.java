package com.dallemex.mylio;

/**
 * Plain mutable holder for one interface address; no field is validated.
 */
public class OsNetwork {
    public int interfaceIndex;
    public byte[] address;  // Ipv4 or Ipv6 address as byte array
    public int ipVersion;   // 4 or 6
    public int supportsMulticast; // 1 if multicast is supported, 0 otherwise
    public int prefixLength; // Number of bits masked in netmask
}
