/*
 * Sends a subscription request as a form-encoded HTTP POST and returns a status code. subscribe
 * builds the body from any query string in the URL plus the game id, game version and fixed client
 * fields. post performs the request and turns an IOException into 400. A result of 400 causes
 * exactly one retry.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class SubscribeClient {

	public final int subscribe(String url, int gameId, int gameVersion) {
		System.currentTimeMillis();
		StringBuffer body = new StringBuffer();
		int queryStart;
		// move an existing query string into the POST body
		if ((queryStart = url.indexOf('?')) > -1) {
			String query = url.substring(queryStart + 1);
			body.append(query);
			body.append('&');
			url = url.substring(0, queryStart);
		}

		body.append("gameid=" + gameId);
		body.append("&gameversion=" + gameVersion);
		body.append("&clientversion=3&clienttype=autorenew");
		body.append("&subscribeservice=true");
		StringBuffer response = new StringBuffer();
		int result;
		// 400 can be a real server reply or a failed connection, and either one triggers the
		// single retry.
		if ((result = this.post(url, body.toString().getBytes(), response)) == 400) {
			result = this.post(url, body.toString().getBytes(), response);
		}

		return result;
	}

	private int post(String url, byte[] body, StringBuffer response) {
		HttpConnection connection = null;
		InputStream input = null;
		OutputStream output = null;

		int responseCode;
		try {
			// Mode 3 is READ_WRITE, and the last argument asks for timeout exceptions.
			connection = (HttpConnection)Connector.open(url, 3, true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Content-Language", "en-gb");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Content-Length", Integer.toString(body.length));
			connection.setRequestProperty("Date", Long.toString(System.currentTimeMillis()));
			output = connection.openOutputStream();
			output.write(body);
			output.flush();
			responseCode = connection.getResponseCode();
			connection.getDate();
			input = connection.openInputStream();

			// Reads as many characters as the Content-Length reports; when the length is unknown,
			// getLength gives -1 and nothing is read.
			for (int i = 0, length = (int)connection.getLength(); i < length; ++i) {
				int ch;
				if ((ch = input.read()) != -1) {
					response.append((char)ch);
				}
			}

			if (response.toString() != null) {
				extractBetween(response.toString(), "<message>", "</message>");
			}

			if (responseCode == 200) {
				// On 200, a numeric response-code header from the server replaces the HTTP code
				// when present.
				responseCode = connection.getHeaderFieldInt("X-H3G-PROD-RESPONSE-CODE", responseCode);
			}
		} catch (IOException e) {
			responseCode = 400;
		} finally {
			try {
				if (input != null) {
					input.close();
				}

				if (output != null) {
					output.close();
				}

				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
				;
			}
		}

		return responseCode;
	}

	/**
	 * Returns the text between the first start tag and the first end tag, or null if either is
	 * missing, they are out of order, or nothing lies between them.
	 */
	private static String extractBetween(String text, String startTag, String endTag) {
		String result = null;
		int start = text.indexOf(startTag);
		int end = text.indexOf(endTag);
		if (start > -1 && end > start + startTag.length()) {
			result = text.substring(start + startTag.length(), end);
		}

		return result;
	}
}
