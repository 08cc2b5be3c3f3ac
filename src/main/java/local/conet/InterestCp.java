/*
 * Pairs a payload header with a path state and converts the pair to and from bytes, with the
 * header first and the path state right after it. parseInterestCp finds where the path state
 * starts from the byte count that header parsing reports.
 */
package local.conet;

/**
 * Interest Carrier Packet representation.
 * It carries a payload header and a path state, and no payload.
 *
 */
public class InterestCp {

   /** Payload Header */
   InterestCpPayloadHeader ph;
   /** Path State */
   CpPathState ps;


   public InterestCp(InterestCpPayloadHeader ph, CpPathState ps) {
      this.ph=ph;
      this.ps=ps;
   }

   public InterestCpPayloadHeader getCpPayloadHeader()
      { return ph; }
   
   public CpPathState getCpPathState()
      { return ps; }
   
   public byte[] getBytes() {
      int hlen=ph.getByteLength();
      byte[] icp_pkt=new byte[hlen+ps.getByteLength()];
      ph.toByteArray(icp_pkt,0);
      ps.toByteArray(icp_pkt,hlen);
      return icp_pkt;
   }

   public String toString() {
       return new StringBuffer().append("{").append(ph.toString()).append(",").append(ps.toString()).append("}").toString();
   }

   /** Parses an Interest Carrier Packet */
   public static InterestCp parseInterestCp(byte[] src, int off) {
      int[] len=new int[1];
      InterestCpPayloadHeader ph = InterestCpPayloadHeader.parseInterestCpPayloadHeader(src,off,len);
      CpPathState ps = CpPathState.parseCpPathState(src,off+len[0]);
      // A path state that does not parse, such as one cut short by a byte, makes the whole packet
      // unparsable and yields null.
      if (ps==null) {
         System.err.println("ERROR: InterestCp: parseInterestCp(): Path State error.");
         return null;
      }
      return new InterestCp(ph,ps);
   }

}
