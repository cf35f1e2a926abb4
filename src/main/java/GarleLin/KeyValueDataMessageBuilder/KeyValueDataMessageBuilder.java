/*
 * Wraps a native key-value message object that is identified by a long handle. The static
 * factories Claim and Create get that handle from native code. Each instance method passes the
 * handle to a private native method, and the mutators return this so calls can be chained. The
 * released flag stays true until a factory stores a handle, and Release sets it true again, so
 * finalize releases natively only objects that are still open.
 */
package GarleLin.KeyValueDataMessageBuilder;

public class KeyValueDataMessageBuilder {

    /**
     * -1 until a factory stores a handle; the class has no declared constructor, so an object made
     * with new keeps -1 and released stays true.
     */
    private long nativeHandle = -1;
    private boolean released = true;

    /**
     * Returns null when the native claim yields a negative handle. The dropped object is marked
     * released, so finalize never passes that handle to the native release.
     */
    public static KeyValueDataMessageBuilder Claim(long ID) {
        KeyValueDataMessageBuilder keyValueDataMessageBuilder = new KeyValueDataMessageBuilder();
        keyValueDataMessageBuilder.nativeHandle = keyValueDataMessageBuilder.ClaimNative(ID);
        keyValueDataMessageBuilder.released = false;

        // a negative handle means the native side could not claim the message
        if (keyValueDataMessageBuilder.nativeHandle > -1) {
            return keyValueDataMessageBuilder;
        }
        keyValueDataMessageBuilder.released = true;
        return null;
    }

    public static KeyValueDataMessageBuilder Create(String category) {
        KeyValueDataMessageBuilder keyValueDataMessageBuilder = new KeyValueDataMessageBuilder();
        keyValueDataMessageBuilder.nativeHandle = keyValueDataMessageBuilder.CreateNative(category);
        keyValueDataMessageBuilder.released = false;
        // The category goes to CreateNative and is then applied again to the new handle through
        // the native SetCategory.
        keyValueDataMessageBuilder.SetCategory(category);

        return keyValueDataMessageBuilder;
    }

    public KeyValueDataMessageBuilder Add(String key, int value) {
        this.AddInt(this.nativeHandle, key, value);
        return this;
    }

    public KeyValueDataMessageBuilder Add(String key, String value) {
        this.AddString(this.nativeHandle, key, value);
        return this;
    }

    public KeyValueDataMessageBuilder Clear() {
        this.Clear(this.nativeHandle);
        return this;
    }

    public boolean ContainsKey(String key) {
        return this.ContainsKey(this.nativeHandle, key);
    }

    public boolean Release() {
        // Set before the native call so that finalize skips this object even when the native
        // release returns false or throws.
        this.released = true;
        return this.Release(this.nativeHandle);
    }

    public KeyValueDataMessageBuilder Remove(String key) {
        this.Remove(this.nativeHandle, key);
        return this;
    }

    public boolean Send() {
        return this.Send(this.nativeHandle);
    }

    public KeyValueDataMessageBuilder SetCategory(String category) {
        this.SetCategory(this.nativeHandle, category);
        return this;
    }

    @Override
    protected void finalize() throws Throwable {
        // Only objects still holding a claimed or created handle reach the native release here;
        // objects already released, or dropped by Claim, are skipped.
        if (!this.released) {
            this.Release();
        }
        super.finalize();
    }

    private native void AddInt(long handle, String key, int value);

    private native void AddString(long handle, String key, String value);

    private native long ClaimNative(long ID);

    /**
     * These natives overload the public methods of the same names, and the leading long handle
     * parameter selects the native version.
     */
    private native void Clear(long handle);

    private native boolean ContainsKey(long handle, String key);

    private native long CreateNative(String category);

    private native boolean Release(long handle);

    private native void Remove(long handle, String key);

    private native boolean Send(long handle);

    private native void SetCategory(long handle, String category);
}
