/*
 * Stand-in for the video server that the asmira client library logs in to (the maker's, not to
 * be had). It speaks the wire format described at the top of stubs/asmira/asmira.c: it checks the
 * user name and password, answers logged in (Authenticated) or wrong credentials
 * (AuthenticateError), and after a good login sends frameCount computed YUV420P frames at
 * framesPerSecond, each with the location, the weather and a ping. Its settings are
 * public fields, read from system properties of the same names (java -DframeCount=0 ...).
 *
 *   java stubs/server/stub/VideoServer.java PORT USER PASSWORD
 */
package stub;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class VideoServer implements Closeable {
    public static final int STATE = 1, FRAME = 2, PING = 3, LOCATION = 4, METEO = 5;
    public static final int AUTHENTICATED = 3, AUTHENTICATE_ERROR = 4;

    public int width = Integer.getInteger("width", 320);
    public int height = Integer.getInteger("height", 240);
    public int frameCount = Integer.getInteger("frameCount", 100);
    public int framesPerSecond = Integer.getInteger("framesPerSecond", 10);
    /** latitude, longitude, altitude, compass degrees, declination, horizontal accuracy */
    public float[] location = floats("location", "60.3913,5.3221,12,90,2,5");
    /** temperature, atmospheric pressure, humidity */
    public float[] meteo = floats("meteo", "4.5,1012.5,81");
    /** False: the server accepts and reads the login but never answers. */
    public boolean answersLogin = !Boolean.getBoolean("silent");

    private final String user, password;
    private final ServerSocket serverSocket;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final Semaphore clientsGone = new Semaphore(0);

    /** Listens on the given port of this machine's loopback address (0: any free port). */
    public VideoServer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        serverSocket = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptClients, "VideoServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Waits for a client to go, by its own close or dropClients. */
    public boolean awaitClientGone(long millis) throws InterruptedException {
        return clientsGone.tryAcquire(millis, TimeUnit.MILLISECONDS);
    }

    /** Drops every connected client, as a server that goes away. */
    public void dropClients() throws IOException {
        for (Socket client : clients) client.close();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        dropClients();
    }

    private void acceptClients() {
        try {
            while (true) {
                Socket client = serverSocket.accept();
                clients.add(client);
                Thread session = new Thread(() -> serve(client), "VideoServer client");
                session.setDaemon(true);
                session.start();
            }
        } catch (IOException closed) {
            // The server was closed.
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            String givenUser = in.readUTF(), givenPassword = in.readUTF();
            boolean loggedIn = givenUser.equals(user) && givenPassword.equals(password);
            if (answersLogin) {
                out.writeByte(STATE);
                out.writeByte(loggedIn ? AUTHENTICATED : AUTHENTICATE_ERROR);
                out.flush();
                if (loggedIn) stream(out);
            }
            if (answersLogin && !loggedIn) return;
            // Stay until the client goes.
            while (in.read() >= 0) { }
        } catch (IOException | InterruptedException gone) {
            // The client went, or was dropped.
        } finally {
            clients.remove(client);
            clientsGone.release();
        }
    }

    private void stream(DataOutputStream out) throws IOException, InterruptedException {
        byte[] planes = new byte[width * height * 3 / 2];
        for (int frame = 0; frame < frameCount; frame++) {
            out.writeByte(LOCATION);
            for (float f : location) out.writeFloat(f);
            out.writeByte(METEO);
            for (float f : meteo) out.writeFloat(f);
            // A diagonal luma ramp that moves with each frame, and chroma that shifts slowly.
            int luma = width * height;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) planes[y * width + x] = (byte) (x + y + frame * 8);
            }
            for (int i = luma; i < planes.length; i++) planes[i] = (byte) (i < luma * 5 / 4 ? 128 + frame : 128 - frame);
            out.writeByte(FRAME);
            out.writeShort(width);
            out.writeShort(height);
            out.write(planes);
            out.writeByte(PING);
            out.flush();
            Thread.sleep(1000 / framesPerSecond);
        }
    }

    private static float[] floats(String property, String defaults) {
        String[] parts = System.getProperty(property, defaults).split(",");
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++) values[i] = Float.parseFloat(parts[i].trim());
        return values;
    }

    public static void main(String[] args) throws Exception {
        VideoServer server = new VideoServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Video server stand-in on port " + server.getPort());
        Thread.currentThread().join();
    }
}
