/*
 * Runs an SM4-encrypted echo over loopback TCP: a MINA acceptor and connector share one codec
 * factory, and each side's handler sets that session's encoder and decoder keys from the first
 * argument when the session opens. The client handler's queue yields the opened session first, so
 * main can start writing, and then each echoed reply. Main sends each standard input line and
 * waits for its echo before reading the next.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import Com.IxreNia.Security.SM4TextCodecFactory;

/**
 * Echoes each line of standard input through a server on 127.0.0.1, over TCP
 * encrypted with SM4 under the key given as the first argument.
 */
public class SM4TextEcho {
    /**
     * Sets the session's keys when it opens, and hands on what it receives.
     */
    static class Handler extends IoHandlerAdapter {
        final SM4TextCodecFactory mFactory;
        final String mKey;
        final boolean mIsServer;
        /**
         * Filled by sessionOpened and, on the client only, by messageReceived, so the first take
         * gives the session and later takes give replies in order.
         */
        final BlockingQueue<Object> mReceived = new LinkedBlockingQueue<>();

        Handler(SM4TextCodecFactory factory, String key, boolean isServer) {
            mFactory = factory;
            mKey = key;
            mIsServer = isServer;
        }

        @Override
        public void sessionOpened(IoSession session) {
            mFactory.setEncoderKey(session, mKey);
            mFactory.setDecoderKey(session, mKey);
            // Queued after both keys are set, so a writer that waits on this queue never sends
            // before the session is keyed.
            mReceived.add(session);
        }

        @Override
        public void messageReceived(IoSession session, Object message) {
            if (mIsServer) {
                System.out.println("server: " + message);
                // Writing back through the same session sends the echo out through the same codec
                // filter.
                session.write(message);
            } else {
                mReceived.add(message);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        SM4TextCodecFactory factory = new SM4TextCodecFactory();

        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(factory));
        acceptor.setHandler(new Handler(factory, args[0], true));
        acceptor.bind(new InetSocketAddress("127.0.0.1", 0));

        NioSocketConnector connector = new NioSocketConnector();
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(factory));
        Handler client = new Handler(factory, args[0], false);
        connector.setHandler(client);
        connector.connect(acceptor.getLocalAddress()).awaitUninterruptibly();

        // Wait until the keys are set
        IoSession session = (IoSession) client.mReceived.take();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = input.readLine()) != null; ) {
            session.write(line);
            // Blocks until the echo arrives.
            System.out.println("client: " + client.mReceived.take());
        }

        session.closeNow().awaitUninterruptibly();
        connector.dispose();
        acceptor.dispose();
    }
}
