package az.myvideo.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that reports how many bytes have been written so far while it is sent.
 */
public class CustomMultiPartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener _listener;

	public CustomMultiPartEntity(ProgressListener listener) {
		super();
		_listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, _listener));
	}

	private static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener _listener;
		private long _transferred = 0;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			_listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			_transferred += len;
			_listener.transferred(_transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			_transferred++;
			_listener.transferred(_transferred);
		}
	}
}
