/*
 * Declares a carrier packet built from raw bytes or from a CONET header, payload and addresses,
 * with accessors for payload header, payload and path state; here the constructors keep no state
 * and every accessor returns null.
 */
package local.conet;

/**
 * Carrier Packet.
 *
 */
public class CarrierPacket {

   public CarrierPacket(byte[] src)
      { }
   
   public CarrierPacket(ConetHeader conet_header, byte[] payload, String src_addr, String dest_addr)
      { }

   public byte[] getCpPayloadHeader()
      { return null; }
   
   public byte[] getCpPayload()
      { return null; }

   public byte[] getCpPathState()
      { return null; }
}
