package local.conet;

/**
 * Interest Carrier Packet Payload Header.
 *
 */
public class InterestCpPayloadHeader {

   int tp_type;
   boolean res_flag;
   boolean dt_flag;
   long left_edge;
   long right_edge;

   
   public InterestCpPayloadHeader(int tp_type, boolean res_flag, boolean dt_flag, long left_edge, long right_edge) {
      this.tp_type=tp_type;
      this.res_flag=res_flag;
      this.dt_flag=dt_flag;
      this.left_edge=left_edge;
      this.right_edge=right_edge;
   }
   
   public long getLeftEdge()
      { return left_edge; }

   public long getRightEdge()
      { return right_edge; }

   /** Gets the length in bytes of the entire payload header */
   public int getByteLength() {
      return 1
         +EVLEncoding.sizeOf(left_edge)
         +EVLEncoding.sizeOf(right_edge);
   }

   /** Creates a byte array encoding of the payload header, and returns the length of the encoding */
   public int toByteArray(byte[] dst, int off) {
      int pos=off;
      dst[pos]=(byte)(
            ((tp_type & 3) << 6) // type
          | ((res_flag)?0x20:0x00) // Res flag
          | ((dt_flag)?0x10:0x00) // DT flag
      );
      pos+=1;
      pos+=EVLEncoding.encode(left_edge,dst,pos);
      pos+=EVLEncoding.encode(right_edge,dst,pos);
      return pos-off;
   }

   /** Returns a String representation */
   public String toString() {
      StringBuffer s=new StringBuffer();
      s.append('{').append(tp_type).append(',').append(res_flag).append(',').append(dt_flag).append(',').append(left_edge).append(',').append(right_edge).append('}');
      return s.toString();
   }

   /** Parses a payload header buffer <i>src</i> starting at offset <i>off</i>. If not null, <i>bytes_of_the_header</i> is interpreted as an output argument of the function returning the number of bytes parsed from the buffer */
   public static InterestCpPayloadHeader parseInterestCpPayloadHeader(byte[] src, int off, int[] bytes_of_the_header) {
      int type = (src[off] >> 6) & 3;
      boolean res_flag = ((src[off] & 0x20)==0x20);
      boolean dt_flag = ((src[off] & 0x10)==0x10);
      int pos=off+1;
      int[] ll=new int[1];
      long left_edge=EVLEncoding.decode(src,pos,ll);
      pos+=ll[0];
      long right_edge=EVLEncoding.decode(src,pos,ll);
      pos+=ll[0];
      if (bytes_of_the_header!=null && bytes_of_the_header.length>0)
         bytes_of_the_header[0]=pos-off;
      return new InterestCpPayloadHeader(type,res_flag,dt_flag,left_edge,right_edge);
   }

}
