/*
 * Represents a data carrier packet as a payload header, a payload segment and a path state. In the
 * encoding, the header comes first, then the segment bytes, then the path state. The segment
 * length always comes from the header as right_edge-left_edge+1. getBytes writes that layout into
 * a new array. parseDataCp reads it back, keeping a reference to the source buffer and the
 * segment's offset rather than copying the payload.
 */
package local.conet;

/**
 * Data Carrier Packet representation.
 *
 */
public class DataCp {

   /** Payload Header */
   DataCpPayloadHeader ph;
   /** Path State */
   CpPathState ps;
   /** Payload body */
   byte[] data_buffer;
   /** Payload body offset  */
   int data_offset;


   public DataCp(DataCpPayloadHeader ph, CpPathState ps, byte[] data_buffer) {
      this.ph=ph;
      this.ps=ps;
      this.data_buffer=data_buffer;
      this.data_offset=0;
   }

   public DataCp(DataCpPayloadHeader ph, CpPathState ps, byte[] data_buffer, int data_offset) {
      this.ph=ph;
      this.ps=ps;
      this.data_buffer=data_buffer;
      this.data_offset=data_offset;
   }

   public DataCpPayloadHeader getCpPayloadHeader()
      { return ph; }
   
   public byte[] getDataBuffer()
      { return data_buffer; }

   public int getDataOffset()
      { return data_offset; }

   /**
    * Derived from the header edges, e.g. left edge 100 and right edge 199 give 100 bytes.
    */
   public int getDataLength()
      { return ph.getSegmentSize(); }
   
   public CpPathState getCpPathState()
      { return ps; }
   
   /**
    * Layout: header at 0, segment at hlen, path state at hlen+plen. data_buffer must hold plen
    * bytes from data_offset.
    */
   public byte[] getBytes() {
      int hlen=ph.getByteLength();
      int slen=ps.getByteLength();
      int plen=ph.getSegmentSize();
      byte[] data_cp=new byte[hlen+plen+slen];
      ph.toByteArray(data_cp,0);
      // The path state is written before the payload, which is safe because the two regions do not
      // overlap.
      ps.toByteArray(data_cp,hlen+plen);
      for (int i=0; i<plen; i++)
         data_cp[hlen+i]=data_buffer[data_offset+i];
      return data_cp;
   }

   public String toString() {
       return new StringBuffer().append("{").append(ph.toString()).append(",").append(asHex(data_buffer, data_offset, ph.getSegmentSize())).append(",").append(ps.toString()).append("}").toString();
   }

   /**
    * Same hex formatting as ConetPacket: two lowercase digits per byte.
    */
   private static String asHex(byte[] buf, int offset, int len) {
      StringBuffer b=new StringBuffer();
      int end=offset+len;
      for (int i=offset; i<end; i++) {
         int hi = (buf[i] >>> 4) & 0x0F;
         b.append(Integer.toHexString(hi));
         int lo = buf[i] & 0x0F;
         b.append(Integer.toHexString(lo));
      }
      return b.toString();
   }
   
   /** Parses a Data Carrier Packet */
   public static DataCp parseDataCp(byte[] src, int off) {
      // The header parser reports its own encoded length through len[0], which moves off to the
      // start of the segment.
      int[] len=new int[1];
      DataCpPayloadHeader ph = DataCpPayloadHeader.parseDataCpPayloadHeader(src,off,len);
      off+=len[0];
      int psize = ph.getSegmentSize();
      // A right edge below left edge minus 1 gives a negative size. The long cast keeps off+psize
      // from overflowing before the bounds check.
      if (psize<0 || (long)off+psize>src.length) {
         System.err.println("ERROR: DataCp: parseDataCp(): Segment size error.");
         return null;
      }
      // The path state must start right after the segment.
      CpPathState ps = CpPathState.parseCpPathState(src,off+psize);
      if (ps==null) {
         System.err.println("ERROR: DataCp: parseDataCp(): Path State error.");
         return null;
      }
      // The returned packet points into src at the segment offset, so later changes to src show
      // through getDataBuffer.
      return new DataCp(ph,ps,src,off);
   }

}
