/*
 * Forwards the name, size and written bytes to a wrapped Digest, adding "Hmac" before the name;
 * subclasses read and replace that digest through the protected accessor pair.
 */
package rtmp;

public abstract class AbstractHmac implements Mac {
    private Digest delegate;
    
    
    public AbstractHmac(Digest delegate) {
        this.delegate = null;
        this.delegate = delegate;
    }

    
    public String getName () {
        return "Hmac" + delegate.getName();
    }
    
    public int getSize () {
        return delegate.getSize();
    }
    
    public Mac getNext () {
        return this;
    }
    
    /**
     * Bytes go straight to the delegate with no key handling here, so a subclass must key the
     * delegate before message bytes arrive.
     */
    public void writeByte (byte sourceByte) {
        delegate.writeByte(sourceByte);
    }
    
    public void writeBytes (byte [] source, int offset, int length) {
        delegate.writeBytes(source, offset, length);
    }
    
    
    protected final Digest getDelegate () {
        return delegate;
    }
    
    protected final void setDelegate (Digest delegate) {
        this.delegate = delegate;
    }
}
