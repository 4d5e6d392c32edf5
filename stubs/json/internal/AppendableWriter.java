// Stand-in for the JSON library's Appendable-to-Writer adapter: writes straight through to
// the wrapped Appendable.
package json.internal;

import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;
import java.nio.CharBuffer;

public final class AppendableWriter extends Writer {
    private final Appendable target;

    public AppendableWriter(Appendable target) {
        this.target = target;
    }

    @Override
    public void write(char[] chars, int offset, int length) throws IOException {
        target.append(CharBuffer.wrap(chars, offset, length));
    }

    @Override
    public void write(int c) throws IOException {
        target.append((char) c);
    }

    @Override
    public void write(String text, int offset, int length) throws IOException {
        target.append(text, offset, offset + length);
    }

    @Override
    public Writer append(CharSequence text) throws IOException {
        target.append(text);
        return this;
    }

    @Override
    public Writer append(CharSequence text, int start, int end) throws IOException {
        target.append(text, start, end);
        return this;
    }

    @Override
    public Writer append(char c) throws IOException {
        target.append(c);
        return this;
    }

    /** Flushes the target if it can be flushed. */
    @Override
    public void flush() throws IOException {
        if (target instanceof Flushable flushable) {
            flushable.flush();
        }
    }

    /** Does not close the target, which belongs to the caller. */
    @Override
    public void close() {
    }
}
