/*
 * Callback that receives a connected socket, an identifier and both streams to perform a
 * handshake.
 */
package com.valrotra.client.kernel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public interface IPortListener {

	public void handshake(Socket socket, String id, InputStream in, OutputStream out) throws IOException;

}
