// Stand-in for IIS with isapi_redirect, which can't run here: sends Tomcat one AJP13 forward request
// for a path, with the remote user that IIS passes after NTLM, and prints the response's status.
// Use: java stubs/IISStandIn.java /ntlm/ 'EXAMPLE\jdoe' [port, default 8009]
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class IISStandIn {

	/** Writes an AJP13 string: its length, its bytes and a terminating zero. */
	private static void string(DataOutputStream out, String s) throws IOException {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		out.writeShort(bytes.length);
		out.write(bytes);
		out.write(0);
	}

	public static void main(String[] args) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(packet);
		out.write(2); // JK_AJP13_FORWARD_REQUEST
		out.write(2); // GET
		string(out, "HTTP/1.1");
		string(out, args[0]);
		string(out, "127.0.0.1"); // remote address
		string(out, "localhost"); // remote host
		string(out, "localhost"); // server name
		out.writeShort(80);
		out.write(0); // not SSL
		// Sends one header, Host; isapi_redirect forwards the request's headers as well.
		out.writeShort(1);
		out.writeShort(0xA00B); // Host
		string(out, "localhost");
		out.write(0x03); // remote_user
		string(out, args[1]);
		out.write(0xFF);
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 8009;
		try (Socket socket = new Socket("localhost", port)) {
			DataOutputStream send = new DataOutputStream(socket.getOutputStream());
			send.writeShort(0x1234);
			send.writeShort(packet.size());
			packet.writeTo(send);
			send.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				in.readShort(); // "AB"
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				if (body[0] == 4) { // JK_AJP13_SEND_HEADERS
					System.out.println(((body[1] & 0xFF) << 8) | (body[2] & 0xFF));
					return;
				}
			}
		}
	}
}
