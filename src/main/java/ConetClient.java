/*
 * Builds one CONET Interest packet, sends it over a raw IP socket, then reads one packet back and
 * prints it as a Data CP. main fills in defaults and parses the options, builds a one-entry path
 * holding the source address, and opens the sockets. It calls sendInterestCP and then
 * receiveDataCP, in that order. The -o option writes a static ConetHeader field, so it must be
 * parsed before any header is built.
 */
import java.net.Inet4Address;
import java.util.Vector;

import local.conet.ConetHeader;
import local.conet.ConetPacket;
import local.conet.CpPathAddress;
import local.conet.CpPathState;
import local.conet.DataCp;
import local.conet.InterestCp;
import local.conet.InterestCpPayloadHeader;

import org.zoolu.net.IpSocket;

public class ConetClient {
   /**
    * Serializes the Interest CP payload first, with R fixed at 0, the byte range le..re and a path
    * state starting at index 0. It then wraps those bytes in a CIU_INTEREST header carrying the
    * ICN-ID, cache flag, DS&T and CSN, and sends the packet to dest_addr.
    */
   public static void sendInterestCP(IpSocket socket, String dest_addr, byte[] icn_id, boolean C, int DSaT, long CSN, Vector path, long le, long re) {
      InterestCpPayloadHeader cp_hdr=new InterestCpPayloadHeader(0/*R*/, false/*Res*/, false/*DT*/, le, re);
      CpPathState cp_path=new CpPathState(path, 0/*left*/);
      InterestCp icp=new InterestCp(cp_hdr, cp_path);
      byte[] i_cp_data=icp.getBytes();      
      println("Interest CP: "+icp.toString());
      println("Interest CP: "+asHex(i_cp_data));
      
      ConetHeader chdr=new ConetHeader(ConetHeader.CIU_INTEREST, icn_id, C, DSaT, CSN);
      ConetPacket cpacket=new ConetPacket(chdr, i_cp_data);
      cpacket.setDestAddress(dest_addr);
      println("Conet Packet sent: "+cpacket.toString());
            
      socket.send(cpacket);
   }
   
   /**
    * Takes one packet from socket.receive. The hex dump uses the packet's data offset and length,
    * so only the CP payload is shown, not the whole buffer. Parsing also starts at that offset.
    */
   public static void receiveDataCP(IpSocket socket) {
      ConetPacket cpacket=new ConetPacket(socket.receive());
      println("Conet Packet received: "+cpacket.toString());
      
      byte[] d_cp_data=cpacket.getDataBuffer();
      int ofs=cpacket.getDataOffset();
      int len=cpacket.getDataLength();      
      println("Data CP: "+asHex(d_cp_data,ofs,len));

      DataCp dcp=DataCp.parseDataCp(d_cp_data, ofs);
      println("Data CP: "+dcp.toString());
   }
   
   public static void printHelp() {      
      println("\nUsage:\n   java ConetClient [options]");
      println("   options:");
      println("   -h              prints this help");      
      println("   -s <addr>       sets the ip source address");
      println("   -x <addr>       sets the next-hop node");
      println("   -n <ICN-ID>     sets the ICN-ID (i.e. the target name)");
      println("   -q <CNS>        sets the CNS");
      println("   -o <opt>        sets the CONET option number; default is 155 (0x9b)");
      println("   -p <proto>      sets the same given value of protocol field in the IP header for both Interest and Data CIU;\n                   default value is 253 for Interest CIU and 254 for Data CIU");
      println("   -c              sets the Cache flag (only for sending operations)");
      println("   -t <DS&T>       sets the DS&T field (only for sending operations)");
      println("");
      println("Note1: for all parmeters, if they start with '0x' then they are considered and read as hexadecimal encoded; otherwise the following rules apply:\n   -  ICN-ID is considered in textual format;\n   -  opt, proto, and DS&T are considered in decimal numerical format;\n   -  next-hop IP address are always expected in dotted-decimal textual format.");
      println("");
      println("Note2: for the correct execution of ConetClient it is required that packages 'local.conet' and 'org.zoolu.net' are in the classpath and the dynamic library 'rawsock' is in the java library path.");
      println("");
      println("Example:\n   java -cp classes -Djava.library.path=lib ConetClient <param1> <param2> ...");
   }
   
   public static void main(String[] args) {
      int interest_proto=253;
      int data_proto=254;
      String host_addr="127.0.0.1";
      try {
         // If the lookup throws, the stack trace is printed and the address stays 127.0.0.1. A
         // later -s option overrides either value.
         host_addr=Inet4Address.getLocalHost().getHostAddress();
      }
      catch(Exception e) {
         e.printStackTrace();
      }
      String dest_addr="127.0.0.1";
      // The default ICN-ID is 16 bytes with values 0 through 15.
      byte[] icn_id=new byte[16];
      for (int i=0; i<icn_id.length; i++) {
         icn_id[i]=(byte)i;
      }
      // Without -q the CSN stays -1.
      long csn=-1;
      boolean C=false;  // caching flag
      int DSaT=0;  // DS&T field
      
      try {
         for (int i=0; i<args.length; i++) {
            if (args[i].equals("-h")) {  
               printHelp();
               System.exit(0);
            }
            if (args[i].equals("-s")) {
               // args[++i] consumes the option's value. If the value is missing, the index
               // exception is caught below, which prints the trace and exits with status 0.
               host_addr=args[++i];
            }
            else if (args[i].equals("-x")) {
               dest_addr=args[++i];
            }
            else if (args[i].equals("-n")) {
               String str=args[++i];
               // With a 0x prefix, "0x0a0b" gives the bytes {10, 11}. Otherwise the text is
               // encoded with the platform default charset.
               if (str.startsWith("0x"))
                  icn_id=hexToBytes(str.substring(2));
               else icn_id=str.getBytes();
            }
            else if (args[i].equals("-q")) {
               String str=args[++i];
               if (str.startsWith("0x"))
                  csn=Long.parseLong(str.substring(2),16);
               else csn=Long.parseLong(str);
            }
            else if (args[i].equals("-o")) {
               String str=args[++i];
               // This is a static field, so the new value applies to every ConetHeader built
               // afterwards in this JVM, including the one in sendInterestCP.
               if (str.startsWith("0x"))
                  ConetHeader.IP4_OPT_TYPE_CONET=Integer.parseInt(str.substring(2),16);
               else ConetHeader.IP4_OPT_TYPE_CONET=Integer.parseInt(str);
            }
            else if (args[i].equals("-p")) {
               String str=args[++i];
               if (str.startsWith("0x"))
                  interest_proto=data_proto=Integer.parseInt(str.substring(2),16);
               else interest_proto=data_proto=Integer.parseInt(str);
            }
            else if (args[i].equals("-c")) {
               C=true;
            }
            else if (args[i].equals("-t")) {
               String str=args[++i];
               if (str.startsWith("0x"))
                  DSaT=Integer.parseInt(str.substring(2),16);
               else DSaT=Integer.parseInt(str);
            }
         }
      }
      catch (Exception e) {
         e.printStackTrace();
         System.exit(0);
      }
      println("Host address: "+host_addr);
      Vector path=new Vector();
      // The path holds only this host's address. A peer that replies to the path's last address,
      // as ConetServer.sendDataCP does, sends the Data back here.
      path.addElement(new CpPathAddress(CpPathAddress.TYPE_IPV4,host_addr));
      
      IpSocket i_socket=new IpSocket(interest_proto);
      // When the two protocol numbers are equal, the Interest socket is reused for the Data.
      // Otherwise a second socket is opened.
      IpSocket d_socket=(interest_proto==data_proto)? i_socket : new IpSocket(data_proto);
      // The requested range covers bytes 0 to 999999.
      sendInterestCP(i_socket, dest_addr, icn_id, C, DSaT, csn, path, 0, 999999);
      // Receiving happens only after the send returns, so a reply that arrives before this call
      // depends on the socket buffering it.
      receiveDataCP(d_socket);
   }

   
   
   // *************************** private ******************************

   private static void println(String str) {
      System.out.println(str);
   }
   
   /** Parses and converts the entire input array to a hex string.
    * Every input byte produce two hex digits in output. */
   private static String asHex(byte[] buffer) {
      return asHex(buffer,0,buffer.length);
   }
   
   /** Parses and converts an input byte array subsequence to a hex string.
    * Every input byte produce two hex digits in output. */
   private static String asHex(byte[] buffer, int offset, int len) {
      StringBuffer sb=new StringBuffer();
      for (int c=offset; c<offset+len; c++) {
         // The byte is promoted to a sign-extended int before the shift, and the 0xF mask keeps
         // only the high nibble. For example, -120 becomes 0xFFFFFF88, which shifts to 0x0FFFFFF8
         // and masks to 8. The low nibble is also 8, so the output is "88".
         sb.append(Integer.toHexString((buffer[c] >>> 4) & 0xF));
         sb.append(Integer.toHexString(buffer[c] & 0xF ));
      }
      return sb.toString();
   }
   
   /** Parses and converts a hex string to a byte array.
    * Every two string characters produce one byte in output. */
   private static byte[] hexToBytes(String str) {
      // An odd-length string drops its last character, so "abc" gives the single byte 0xab. A
      // non-hex pair throws NumberFormatException.
      byte[] buffer=new byte[str.length()/2];
      for (int i=0; i<buffer.length; i++) {
         buffer[i]=(byte)Integer.parseInt(str.substring(i*2,i*2+2),16);
      }
      return buffer;
   }
   
   /** Converts the entire input array to a 4-columns hex string.
    * The resulting string is aligned on 4 columns.
    * Every input byte produce two hex digits in output. A space is put after every 4 bytes. */
   private static String asHex4Columns(byte[] buffer) {
      return asHex4Columns(buffer,0,buffer.length);
   }
   
   /** Converts an input byte array subsequence to a 4-columns hex string.
    * The resulting string is aligned on 4 columns.
    * Every input byte produce two hex digits in output. A space is put after every 4 bytes. */
   private static String asHex4Columns(byte[] buffer, int offset, int len) {
      StringBuffer sb=new StringBuffer();
      // Bytes are emitted in groups of at most 4, each group followed by a space, including the
      // last one. With len 6 the output looks like "aabbccdd eeff ".
      for (int c=0; c<len; c+=4) {
         int coplen=len-c;
         if (coplen>4) coplen=4;
         sb.append(asHex(buffer,offset+c,coplen));
         sb.append(' ');
      }
      return sb.toString();
   }
}
