// Stand-in for the peer program of the wifi_direct step (the device that hands out a file on its own
// Wi-Fi network), written from WifiDirectTask's side of the talk: not the peer's code. One session on
// 127.0.0.1: takes the request char 4097 (UTF-8), sends the file's bytes, takes the done char 4098.
package wifidirect;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FilePeer implements Closeable {
    private static final int REQUEST = 4097;
    private static final int DONE = 4098;

    private final ServerSocket mServer;
    private final Thread mThread;
    private volatile boolean mDone;

    /** Serves the file to one receiver; accept and every read wait at most timeout ms. */
    public FilePeer(File file, int timeout) throws IOException {
        mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        mServer.setSoTimeout(timeout);
        mThread = new Thread(() -> serve(file, timeout), "FilePeer");
        mThread.start();
    }

    private void serve(File file, int timeout) {
        try (Socket socket = mServer.accept()) {
            socket.setSoTimeout(timeout);
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            if (in.read() != REQUEST) {
                return;
            }
            OutputStream out = socket.getOutputStream();
            Files.copy(file.toPath(), out);
            out.flush();
            mDone = in.read() == DONE;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close();
        }
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    /** Waits up to timeout ms for the session to end; true when the receiver said it is done. */
    public boolean isDone(long timeout) throws InterruptedException {
        mThread.join(timeout);
        return mDone;
    }

    @Override
    public void close() {
        try {
            mServer.close();
        } catch (IOException ignored) {
        }
    }
}
