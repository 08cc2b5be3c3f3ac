package local.conet;

/**
 * Carrier Packet Payload Header.
 *
 */
public class DataCpPayloadHeader {

   /** RDITP=0 */
   public static final int TYPE_RDITP=0;
   
   int tp_type;
   boolean f_flag;
   int chunk_size;
   long left_edge;
   long right_edge;

   
   public DataCpPayloadHeader(int tp_type, boolean f_flag, int chunk_size, long left_edge, long right_edge) {
      this.tp_type=tp_type;
      this.f_flag=f_flag;
      this.chunk_size=chunk_size;
      this.left_edge=left_edge;
      this.right_edge=right_edge;
   }
   
   public int getTpType()
      { return tp_type; }

   public boolean getFFlag()
      { return f_flag; }

   public int getChunkSize()
      { return chunk_size; }
   
   public int getSegmentSize()
      { return (int)(right_edge-left_edge)+1; }

   public long getLeftEdge()
      { return left_edge; }

   public long getRightEdge()
      { return right_edge; }

   /** Gets the entire payload header as a byte[] */
   public byte[] getBytes() {
      byte[] b=new byte[getByteLength()];
      toByteArray(b,0);
      return b;
   }
   
   /** Gets the length in bytes of the entire payload header */
   public int getByteLength() {
      return 1
         +EVLEncoding.sizeOf(left_edge)
         +EVLEncoding.sizeOf(right_edge)
         +((chunk_size>0)?EVLEncoding.sizeOf(chunk_size):0);
   }

   /** Creates a byte array encoding of the payload header, and returns the length of the encoding */
   public int toByteArray(byte[] dst, int off) {
      int pos=off;
      dst[pos]=(byte)(
            ((tp_type & 3) << 6) // type
          | ((f_flag)?0x10:0x00) // f_flag
          | ((chunk_size>0)?0x01:0x00) // chunk_size is present
      );
      pos+=1;
      pos+=EVLEncoding.encode(left_edge,dst,pos);
      pos+=EVLEncoding.encode(right_edge,dst,pos);
      if (chunk_size>0)
         pos+=EVLEncoding.encode(chunk_size,dst,pos);
      return pos-off;
   }

   /** Returns a String representation */
   public String toString() {
      StringBuffer s=new StringBuffer();
      s.append('{').append(tp_type).append(',').append(f_flag).append(',').append(chunk_size).append(',').append(left_edge).append(',').append(right_edge).append('}');
      return s.toString();
   }

   /** Parses a payload header buffer <i>src</i> starting at offset <i>off</i> */
   public static DataCpPayloadHeader parseDataCpPayloadHeader(byte[] src, int off) {
      return parseDataCpPayloadHeader(src, off, null);
   }
   
   /** Parses a payload header buffer <i>src</i> starting at offset <i>off</i>. If not null, <i>bytes_of_the_header</i> is interpreted as an output argument of the function returning the number of bytes parsed from the buffer */
   public static DataCpPayloadHeader parseDataCpPayloadHeader(byte[] src, int off, int[] bytes_of_the_header) {
      int type = (src[off] >> 6) & 3;
      boolean f_flag = ((src[off] & 0x10)==0x10);
      int cs = (src[off] & 0xf);
      int pos=off+1;
      int[] ll=new int[1];
      long left_edge=EVLEncoding.decode(src,pos,ll);
      pos+=ll[0];
      long right_edge=EVLEncoding.decode(src,pos,ll);
      pos+=ll[0];
      int chunk_size=0;
      if (cs==1) {
         chunk_size=(int)EVLEncoding.decode(src,pos,ll);
         pos+=ll[0];
      }
      if (bytes_of_the_header!=null && bytes_of_the_header.length>0)
         bytes_of_the_header[0]=pos-off;
      return new DataCpPayloadHeader(type,f_flag,chunk_size,left_edge,right_edge);
   }

}
