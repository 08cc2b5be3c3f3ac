/*
 * Unit tests that encode values and packets, parse them back and compare the results. They cover
 * EVL boundaries, interest and data carrier packets, the short and long path state forms, and
 * CONET IPv4 options. They also check that truncated or mistyped input yields null.
 */
package local.conet;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The encode and parse rules of the CONET header, the carrier packets and the EVL encoding.
 */
class LocalConetTest {

   static Vector path(int count) {
      Vector addresses=new Vector();
      for (int i=0; i<count; i++) addresses.addElement(new CpPathAddress(CpPathAddress.TYPE_IPV4, "10.0."+(i/256)+"."+(i%256)));
      return addresses;
   }

   @Test
   void evlValuesOnEachSideOfEachLengthBoundary() {
      // The first value of each encoded length: 1 byte below 128 (2^7), then 2^14, 2^21 and 2^28,
      // and 6 bytes from 2^32.
      long[] firsts={ 0L, 128L, 16384L, 2097152L, 268435456L, 4294967296L };
      for (int k=0; k<firsts.length; k++) {
         // Each length is tested at its first value and just below the next boundary; for 6 bytes
         // the top value tested is 2^40-1.
         long[] values=(k==firsts.length-1)? new long[]{ firsts[k], 1099511627775L } : new long[]{ firsts[k], firsts[k+1]-1 };
         for (long v : values) {
            // Encoding at offset 1 of an 8-byte buffer checks that pos is honoured and leaves room
            // for 6 bytes.
            byte[] b=new byte[8];
            assertEquals(k+1, EVLEncoding.sizeOf(v), "size of "+v);
            assertEquals(k+1, EVLEncoding.encode(v, b, 1), "encoding of "+v);
            int[] len=new int[1];
            assertEquals(v, EVLEncoding.decode(b, 1, len));
            assertEquals(k+1, len[0], "decoded length of "+v);
         }
      }
   }

   @Test
   void interestCpAndDataCpParseBack() {
      // Pointer 1 over two addresses; toString prints the pointer and then the addresses.
      InterestCp icp=new InterestCp(new InterestCpPayloadHeader(1, true, false, 0, 999999), new CpPathState(path(2), 1));
      byte[] b=icp.getBytes();
      InterestCp parsed=InterestCp.parseInterestCp(b, 0);
      assertEquals("{{1,true,false,0,999999},{1,10.0.0.0,10.0.0.1}}", parsed.toString());
      assertEquals(999999, parsed.getCpPayloadHeader().getRightEdge());
      // a truncated path state is a parse error
      assertNull(InterestCp.parseInterestCp(java.util.Arrays.copyOf(b, b.length-1), 0));

      byte[] data={ 1, 2, 3 };
      byte[] d=new DataCp(new DataCpPayloadHeader(0, true, 0, 200, 202), new CpPathState(path(1), 0), data).getBytes();
      // Five leading bytes check that parsing starts at the given offset.
      byte[] pkt=new byte[5+d.length];
      System.arraycopy(d, 0, pkt, 5, d.length);
      assertEquals("{{0,true,0,200,202},010203,{0,10.0.0.0}}", DataCp.parseDataCp(pkt, 5).toString());
      // a segment longer than the buffer is a parse error
      assertNull(DataCp.parseDataCp(java.util.Arrays.copyOf(pkt, 5+d.length-8), 5));
   }

   @Test
   void cpPathStateShortAndLongForms() {
      CpPathState s=new CpPathState(path(2), 1);
      byte[] b=s.getBytes();
      // Short form: 2 bytes plus 5 per IPv4 address, 12 in all for two addresses.
      assertEquals(2+2*5, b.length);
      assertEquals("{1,10.0.0.0,10.0.0.1}", CpPathState.parseCpPathState(b, 0).toString());

      // 130 addresses force the long form, with a 4-byte lead whose first byte is 0x80.
      CpPathState l=new CpPathState(path(130), 129);
      b=l.getBytes();
      assertEquals(4+130*5, b.length);
      assertEquals((byte)0x80, b[0]);
      CpPathState parsed=CpPathState.parseCpPathState(b, 0);
      assertEquals(129, parsed.getPointer());
      assertEquals(130, parsed.getAddresses().size());
      assertEquals("10.0.0.129", parsed.getAddresses().elementAt(129).toString());
   }

   @Test
   void conetHeaderOptionParsesBack() {
      byte[] id16=new byte[16];
      for (int i=0; i<16; i++) id16[i]=(byte)i;
      // A 16-byte id gives a 20-byte option, and with no sequence number given, parsing reports -1
      // and a false flag.
      byte[] o=new ConetHeader(ConetHeader.CIU_INTEREST, id16).toIPv4Option();
      assertEquals((byte)0x9b, o[0]);
      assertEquals(20, o.length);
      ConetHeader h=ConetHeader.parseConetIPv4Option(o, 0, o.length);
      assertArrayEquals(id16, h.getIcnId());
      assertEquals(-1, h.getCsn());
      assertFalse(h.getC());

      o=new ConetHeader(ConetHeader.CIU_NDATA, "hello".getBytes(), true, 7, 300).toIPv4Option();
      assertEquals(12, o.length);
      h=ConetHeader.parseConetIPv4Option(o, 0, o.length);
      assertEquals(ConetHeader.CIU_NDATA, h.getType());
      assertEquals("hello", new String(h.getIcnId()));
      assertTrue(h.getC());
      assertEquals(7, h.getDst());
      assertEquals(300, h.getCsn());
   }

   @Test
   void conetHeaderParseErrorsReturnNull() {
      byte[] o=new ConetHeader(ConetHeader.CIU_INTEREST, "hello".getBytes()).toIPv4Option();
      // A length 4 bytes short of the option, or a first byte of 0x9e, makes parsing fail with
      // null.
      assertNull(ConetHeader.parseConetIPv4Option(o, 0, o.length-4));
      o[0]=(byte)0x9e;
      assertNull(ConetHeader.parseConetIPv4Option(o, 0, o.length));
   }
}
