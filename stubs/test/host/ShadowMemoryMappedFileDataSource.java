/*
 * Host fix for Robolectric: the framework maps APK ranges into memory to digest them while it
 * checks an archive's signature, which a desktop JDK refuses; this reads the same range through a
 * FileChannel into a heap buffer instead.
 */
package host;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
	@RealObject
	private Object real;

	@Implementation
	protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
			long offset, int size) throws IOException {
		FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
		long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
		FileChannel channel = new FileInputStream(fd).getChannel();
		ByteBuffer buffer = ByteBuffer.allocate(size);
		while (buffer.hasRemaining()) {
			if (channel.read(buffer, position + buffer.position()) < 0) {
				throw new EOFException();
			}
		}
		buffer.flip();
		ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
	}
}
