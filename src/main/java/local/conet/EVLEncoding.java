package local.conet;

/**
 * CONET variable-length (EVL) encoding of integer values, on 1 to 6 bytes.
 * It is the same encoding used by {@link ConetHeader} for the CSN.
 *
 */
public class EVLEncoding {

   /** Gets the number of bytes needed to encode a value */
   public static int sizeOf(long value) {
      return ConetHeader.csnToByteArray(value).length;
   }

   /** Encodes a value into buffer <i>dst</i> starting at offset <i>pos</i>, and returns the length of the encoding */
   public static int encode(long value, byte[] dst, int pos) {
      byte[] b=ConetHeader.csnToByteArray(value);
      return ConetHeader.copyBytes(b, 0, dst, pos, b.length);
   }

   /** Decodes a value from buffer <i>src</i> starting at offset <i>pos</i>. If not null, <i>len</i> is interpreted as an output argument of the function returning the number of bytes of the encoding */
   public static long decode(byte[] src, int pos, int[] len) {
      if (len!=null && len.length>0)
         len[0]=ConetHeader.csnLength(src[pos]);
      return ConetHeader.csnToLong(src, pos);
   }

}
