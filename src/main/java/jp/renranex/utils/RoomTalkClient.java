/*
 * Wraps a TCP socket in a length-prefixed message channel. Connect starts a reader thread that
 * splits the incoming byte stream into frames and hands each payload to Delegate.ReceiveData,
 * while SendData writes one frame on the caller's thread. Each frame is a 4-byte big-endian length
 * from toBytes, followed by that many bytes. Cancel raises _cancel before closing the shared
 * socket, so the reader's resulting exception is not reported through DidHandleClosed.
 */
package jp.renranex.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RoomTalkClient {
    private Socket _socket;
    public RoomTalkClientDelegate Delegate;
    private static final int INPUTSTREAM_READ_ERROR = -1;
    /**
     * Set only by Cancel; it stops the read loop and tells a requested close apart from a dropped
     * connection.
     */
    private boolean _cancel;
    private boolean _isPrivate = false;
    public boolean isConnected(){
        return _socket != null;
    }
    public boolean isPrivate(){
        return _isPrivate;
    }

    public void setPrivate(boolean isPrivate){
        this._isPrivate = isPrivate;
    }
    /**
     * Connects on the calling thread; on failure the exception is dropped and neither _socket nor
     * the delegate is touched.
     */
    public void Connect(final String addr, final int portNo ) {
        Socket socket = null;
        try {
            socket = new Socket(addr, portNo);
        } catch (Exception e) {
        }

        if (socket == null) return;
        Connect(socket);
    }

    public void Connect(final Socket socket) {
        _socket = socket;
        Thread thread = new Thread() {
            @Override
            public void run() {
                int totalSize = 0;
                ByteBuffer bb = ByteBuffer.allocate(2048);
                byte[] tmpbuf = new byte[1024];
                try {
                    while (_cancel == false) {
                        int length = _socket.getInputStream().read(tmpbuf);
                        if (length == INPUTSTREAM_READ_ERROR)
                            throw (new IOException());
                        
                        // Grow to exactly held plus incoming bytes, e.g. 2040 held and 20 arriving
                        // gives a 2060-byte buffer, so capacity keeps equalling the bytes held.
                        if (bb.position() + length > bb.limit()) {
                            byte[] expand = new byte[bb.position()];
                            ((Buffer) bb).position(0);
                            bb.get(expand, 0, expand.length);
                            bb = ByteBuffer.allocate(bb.position() + length);
                            bb.put(expand);
                        }

                        bb.put(tmpbuf, 0, length);
                        // each message is a 4-byte big-endian length followed by the payload
                        while (true) {
                            // A header is read only when no frame is pending; its 4 bytes are
                            // dropped and the rest is rewrapped so position and capacity both
                            // equal the bytes still held.
                            if (totalSize == 0 && bb.position() >= 4) {
                                byte[] sizebuf = new byte[4];
                                int position = bb.position();
                                ((Buffer) bb).position(0);
                                bb.get(sizebuf);
                                totalSize = ByteBuffer.wrap(sizebuf).getInt();
                                byte[] reducebuffer = new byte[position - 4];
                                bb.get(reducebuffer, 0, reducebuffer.length);
                                bb = ByteBuffer.wrap(reducebuffer);
                                ((Buffer) bb).position(reducebuffer.length);
                            }

                            // Too few held bytes means the frame is still arriving, so wait for
                            // the next read; a zero-length header also leaves here, so an empty
                            // frame is skipped without a callback.
                            if ( totalSize == 0 || totalSize > bb.capacity() )
                                break;

                            byte[] payload = new byte[totalSize];
                            int position = bb.position();
                            ((Buffer) bb).position(0);
                            // Example: 00 00 00 06 plus six bytes gives totalSize 6 and a 6-byte
                            // buffer; the whole buffer is delivered, reduceSize is 0 and a fresh
                            // buffer follows.
                            bb.get(payload);
                            //receive data
                            if ( Delegate != null ) {
                                Delegate.ReceiveData(RoomTalkClient.this, payload);
                            }

                            int reduceSize = position - payload.length;
                            // Bytes past this frame start the next one and are kept for another
                            // pass of the loop.
                            if ( reduceSize > 0 ) {
                                byte[] reducebuffer = new byte[reduceSize];
                                bb.get(reducebuffer, 0, reducebuffer.length);
                                bb = ByteBuffer.wrap(reducebuffer);
                                ((Buffer) bb).position(reducebuffer.length);
                            } else {
                                bb = ByteBuffer.allocate(2048);
                            }

                            totalSize = 0;
                        }
                    }
                } catch (Exception er) {
                    er.printStackTrace();
                    // Reached on end of stream or any read error.
                    if (_cancel == false && Delegate != null ) {
                        Delegate.DidHandleClosed(RoomTalkClient.this);

                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Header and payload go out in one write; errors are only printed, and after Cancel the null
     * socket fails inside this try, so nothing is sent.
     */
    public void SendData(byte[] data) {
        Log.d("SendData", "size:"+data.length);
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            bs.write(toBytes(data.length));
            bs.write(data);

            _socket.getOutputStream().write(bs.toByteArray());
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public boolean IsConnected() {
        return _socket != null;
    }

    public void Cancel() {
        this._cancel = true;

        try {
            // Failures while closing are printed, and the socket is cleared regardless.
            this._socket.shutdownInput();
            this._socket.shutdownOutput();
            this._socket.close();
        } catch (Exception err) {
            err.printStackTrace();
        }
        this._socket = null;
    }

    /**
     * Example: 300 becomes 00 00 01 2C, the same order getInt reads on the receiving side.
     */
    static byte[] toBytes(int i) {
        byte[] result = new byte[4];

        result[3] = (byte) (i & 0xFF);
        result[2] = (byte) ((i >>> 8) & 0xFF);
        result[1] = (byte) ((i >>> 16) & 0xFF);
        result[0] = (byte) ((i >>> 24) & 0xFF);

        return result;
    }

    public interface RoomTalkClientDelegate {
        public void ReceiveData(RoomTalkClient client, byte[] payload);
        public void DidHandleClosed(RoomTalkClient client);
    }

}
