/*
 * Wraps a byte array for Glide, reporting its length as the size and returning the same array from
 * each get.
 */
package resource.bytes;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

/**
 * A resource wrapping a byte array.
 */
public class ByteArrayResource implements Resource<byte[]> {
  private final byte[] data;

  public ByteArrayResource(byte[] data) {
    // A null array is rejected when the resource is built.
    this.data = Preconditions.checkNotNull(data);
  }

  @Override
  public int getSize() {
    return data.length;
  }

  @NonNull
  @Override
  public Class<byte[]> getResourceClass() {
    return byte[].class;
  }

  @NonNull
  @Override
  public byte[] get() {
    return data;
  }

  /**
   * Nothing is freed, so the array stays valid for any holder.
   */
  @Override
  public void recycle() {
    // Do nothing.
  }
}
