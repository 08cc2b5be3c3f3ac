/*
 * Stand-in for the outside library org.zoolu.net, which can't be had here:
 * a raw IPv4 socket, with only the members that this project calls.
 * It calls the C library through JNA, so no native library of its own is needed; it needs root (CAP_NET_RAW).
 */
package org.zoolu.net;

import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.Arrays;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

/**
 * Raw IPv4 socket for one IP protocol number.
 * The kernel builds the IPv4 header of the packets sent, with the packet's options.
 */
public class IpSocket {

   /** The calls of the C library */
   interface CLibrary extends Library {
      CLibrary C=Native.load("c", CLibrary.class);
      int socket(int domain, int type, int protocol) throws LastErrorException;
      int setsockopt(int fd, int level, int name, byte[] value, int len) throws LastErrorException;
      NativeLong sendto(int fd, byte[] buf, NativeLong len, int flags, byte[] addr, int addr_len) throws LastErrorException;
      NativeLong recv(int fd, byte[] buf, NativeLong len, int flags) throws LastErrorException;
   }

   private static final int AF_INET=2;
   private static final int SOCK_RAW=3;
   private static final int IPPROTO_IP=0;
   private static final int IP_OPTIONS=4;

   int fd;


   /** Opens a raw IPv4 socket for the given IP protocol */
   public IpSocket(int proto) {
      try {
         fd=CLibrary.C.socket(AF_INET, SOCK_RAW, proto);
      }
      catch (LastErrorException e) {
         System.err.println("ERROR: IpSocket: IpSocket(): socket(): "+e.getMessage());
         throw e;
      }
   }

   /** Sends the packet data, with its IPv4 options, to its destination address */
   public void send(IpPacket pkt) {
      try {
         byte[] opts=copyOf(pkt.getOptionsBuffer(), pkt.getOptionsOffset(), pkt.getOptionsLength());
         CLibrary.C.setsockopt(fd, IPPROTO_IP, IP_OPTIONS, opts, (opts==null)?0:opts.length);
         byte[] data=Arrays.copyOfRange(pkt.getDataBuffer(), pkt.getDataOffset(), pkt.getDataOffset()+pkt.getDataLength());
         // struct sockaddr_in: family in host byte order, port 0, address
         byte[] sa=new byte[16];
         sa[(ByteOrder.nativeOrder()==ByteOrder.LITTLE_ENDIAN)?0:1]=AF_INET;
         System.arraycopy(InetAddress.getByName(pkt.getDestAddress()).getAddress(), 0, sa, 4, 4);
         CLibrary.C.sendto(fd, data, new NativeLong(data.length), 0, sa, sa.length);
      }
      catch (Exception e) {
         System.err.println("ERROR: IpSocket: send(): "+e.getMessage());
      }
   }

   /** Waits for a packet and returns it, built from its IPv4 header */
   public IpPacket receive() {
      byte[] buf=new byte[65535];
      int n;
      try {
         n=CLibrary.C.recv(fd, buf, new NativeLong(buf.length), 0).intValue();
      }
      catch (LastErrorException e) {
         System.err.println("ERROR: IpSocket: receive(): "+e.getMessage());
         return null;
      }
      int ihl=(buf[0]&0x0F)*4;
      int tot_len=Math.min(((buf[2]&0xFF)<<8)|(buf[3]&0xFF), n);
      byte[] pkt=Arrays.copyOf(buf, tot_len);
      IpPacket ip_pkt=new IpPacket(pkt, ihl, tot_len-ihl, ipv4addr(pkt,12), ipv4addr(pkt,16));
      if (ihl>20)
         ip_pkt.setOptions(pkt, 20, ihl-20);
      return ip_pkt;
   }

   /** Copies the options, or returns null if there are none */
   private static byte[] copyOf(byte[] buf, int off, int len) {
      if (buf==null || len==0) return null;
      return Arrays.copyOfRange(buf, off, off+len);
   }

   /** Converts 4 bytes to a dotted-decimal IPv4 address string */
   private static String ipv4addr(byte[] b, int off) {
      return (b[off]&0xFF)+"."+(b[off+1]&0xFF)+"."+(b[off+2]&0xFF)+"."+(b[off+3]&0xFF);
   }
}
