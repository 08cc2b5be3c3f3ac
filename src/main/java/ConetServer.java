import java.util.Vector;

import local.conet.ConetHeader;
import local.conet.ConetPacket;
import local.conet.CpPathAddress;
import local.conet.CpPathState;
import local.conet.DataCp;
import local.conet.DataCpPayloadHeader;
import local.conet.InterestCp;
import local.conet.InterestCpPayloadHeader;

import org.zoolu.net.IpSocket;

/**
 * Command-line server that handles exactly one Interest CP by answering with one Data CP that
 * carries DATA.
 */
public class ConetServer {
   /**
    * Default 8-byte payload, replaced by -a.
    */
   static byte[] DATA={ 17, 34, 51, 68, 85, 102, 119, -120 };

   public static void receiveInterestCP(IpSocket i_socket, IpSocket d_socket) {
      ConetPacket cpacket=new ConetPacket(i_socket.receive());
      println("Conet Packet received: "+cpacket.toString());
      
      // extract CONET header...
      byte[] icn_id="no-name".getBytes();
      boolean C=false;  // caching flag
      int DSaT=0;  // DS&T field
      long csn=0; 
      ConetHeader chdr=cpacket.getConetHeader();
      if (chdr!=null) {
         icn_id=chdr.getIcnId();
         C=chdr.getC();  // caching flag
         DSaT=chdr.getDst();  // DS&T field
         csn=chdr.getCsn();
      }

      // extract INTEREST CP...
      byte[] i_cp_data=cpacket.getDataBuffer();
      int ofs=cpacket.getDataOffset();
      int len=cpacket.getDataLength();      
      println("Interest CP: "+asHex(i_cp_data,ofs,len));

      // The CP lies inside the packet buffer at ofs, so parsing must start there.
      InterestCp icp=InterestCp.parseInterestCp(i_cp_data, ofs);
      println("Interest CP: "+icp.toString());
      InterestCpPayloadHeader cp_hdr=icp.getCpPayloadHeader();
      Vector addresses=icp.getCpPathState().getAddresses();
      long le=cp_hdr.getLeftEdge();
      
      // send DATA CP...
      sendDataCP(d_socket, icn_id, C, DSaT, csn, addresses, le, DATA, 0, DATA.length);
   }
   
   public static void sendDataCP(IpSocket socket, byte[] icn_id, boolean C, int DSaT, long CSN, Vector path, long le, byte[] data, int data_offs, int data_len) {
      // The right edge is inclusive. With le=0 and 8 data bytes it is 7. With no data it becomes
      // le-1.
      DataCpPayloadHeader cp_hdr=new DataCpPayloadHeader(DataCpPayloadHeader.TYPE_RDITP, false/*NC*/, 0/*SegN*/, le, le+data_len-1);
      CpPathState cp_path=new CpPathState(path, 0/*left*/);
      DataCp dcp=new DataCp(cp_hdr, cp_path, data, data_offs);
      byte[] d_cp_data=dcp.getBytes();      
      println("Data CP: "+dcp.toString());
      println("Data CP: "+asHex(d_cp_data));

      // Type 2 marks a Data CIU, answering the client's type 1.
      ConetHeader chdr=new ConetHeader(ConetHeader.CIU_NDATA, icn_id, C, DSaT, CSN);
      ConetPacket cpacket=new ConetPacket(chdr, d_cp_data);
      
      // The reply goes to the last path address, read as its first 4 bytes. An empty path throws
      // ArrayIndexOutOfBoundsException.
      String dest_addr=bytesToIpv4addr(((CpPathAddress)cp_path.getAddresses().elementAt(cp_path.getAddresses().size()-1)).getAddress(), 0);
      cpacket.setDestAddress(dest_addr);
      println("Conet Packet: "+cpacket.toString());
            
      socket.send(cpacket);
   }
   
   public static void printHelp() {      
      println("\nUsage:\n   java ConetServer [options]");
      println("   options:");
      println("   -h              prints this help");      
      println("   -a <data>       sets the CIU data");
      println("   -o <opt>        sets the CONET option number; default is 155 (0x9b)");
      println("   -p <proto>      sets the same given value of protocol field in the IP header for both Interest and Data CIU;\n                   default value is 253 for Interest CIU and 254 for Data CIU");
      println("");
      println("Note1: for all parmeters, if they start with '0x' then they are considered and read as hexadecimal encoded; otherwise the following rules apply:\n   -  ICN-ID is considered in textual format;\n   -  opt, proto, and DS&T are considered in decimal numerical format;\n   -  next-hop IP address are always expected in dotted-decimal textual format.");
      println("");
      println("Note2: for the correct execution of ConetServer it is required that packages 'local.conet' and 'org.zoolu.net' are in the classpath and the dynamic library 'rawsock' is in the java library path.");
      println("");
      println("Example:\n   java -cp classes -Djava.library.path=lib ConetServer <param1> <param2> ...");
   }
   
   public static void main(String[] args) {
      int interest_proto=253;
      int data_proto=254;
      
      try {
         for (int i=0; i<args.length; i++) {
            if (args[i].equals("-h")) {  
               printHelp();
               System.exit(0);
            }
            else if (args[i].equals("-a")) {
               String str=args[++i];
               if (str.startsWith("0x"))
                  DATA=hexToBytes(str.substring(2));
               else DATA=str.getBytes();
            }
            else if (args[i].equals("-o")) {  // CONET option (all packets)
               String str=args[++i];
               if (str.startsWith("0x"))
                  ConetHeader.IP4_OPT_TYPE_CONET=Integer.parseInt(str.substring(2),16);
               else ConetHeader.IP4_OPT_TYPE_CONET=Integer.parseInt(str);
            }
            else if (args[i].equals("-p")) {  // protocol (all packets)
               String str=args[++i];
               if (str.startsWith("0x"))
                  interest_proto=data_proto=Integer.parseInt(str.substring(2),16);
               else interest_proto=data_proto=Integer.parseInt(str);
            }
         }
      }
      catch (Exception e) {
         e.printStackTrace();
         System.exit(0);
      }
      
      IpSocket i_socket=new IpSocket(interest_proto);
      IpSocket d_socket=(interest_proto==data_proto)? i_socket : new IpSocket(data_proto);
      // Returns after a single request and reply.
      receiveInterestCP(i_socket, d_socket);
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
         sb.append(Integer.toHexString((buffer[c] >>> 4) & 0xF));
         sb.append(Integer.toHexString(buffer[c] & 0xF ));
      }
      return sb.toString();
   }
   
   /** Parses and converts a hex string to a byte array.
    * Every two string characters produce one byte in output. */
   private static byte[] hexToBytes(String str) {
      // An odd trailing character is dropped: "abc" gives one byte 0xab. A non-hex pair throws
      // NumberFormatException.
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
      for (int c=0; c<len; c+=4) {
         int coplen=len-c;
         if (coplen>4) coplen=4;
         sb.append(asHex(buffer,offset+c,coplen));
         sb.append(' ');
      }
      return sb.toString();
   }

   /* Converts an IPv4 address in byte array to a textual dotted-decimal string. */
   private static String bytesToIpv4addr(byte[] b, int ofs) {
      return new StringBuffer().append(Integer.toString(uByte(b[ofs++]))).append(".").append(Integer.toString(uByte(b[ofs++]))).append(".").append(Integer.toString(uByte(b[ofs++]))).append(".").append(Integer.toString(uByte(b[ofs]))).toString();
   }

   /* Converts an unsigned byte to an integer. */
   private static int uByte(byte b) {
      // Without the mask, byte -64 would print as -64 instead of 192.
      return b&0xFF;
   }
}
