package de.evmevik.survey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * One multipart/form-data POST: text fields, files and streams are collected, then sent once.
 * The response body is kept as text; a failure or a non-2xx status is kept as the error.
 */
public class HttpPostRequest {
	private static final String BOUNDARY = "----survey" + Long.toHexString(System.nanoTime());
	private static final int CHUNK = 16 * 1024;

	private final String url;
	private final ArrayList<byte[]> heads = new ArrayList<>();
	private final ArrayList<InputStream> bodies = new ArrayList<>();
	private final ArrayList<Long> lengths = new ArrayList<>();
	private boolean sent = false;
	private String response;
	private Exception error;

	public HttpPostRequest(String url) {
		this.url = url;
	}

	/** A null value is sent as an empty text. */
	public void addParam(String name, Object value) {
		byte[] text = (value == null ? "" : value.toString()).getBytes(StandardCharsets.UTF_8);
		addPart("Content-Disposition: form-data; name=\"" + name + "\"\r\nContent-Type: text/plain; charset=UTF-8",
				new java.io.ByteArrayInputStream(text), text.length);
	}

	public void addFile(String name, String path) {
		File file = new File(path);
		try {
			addPart(fileHead(name, file.getName()), new FileInputStream(file), file.length());
		} catch (IOException e) {
			error = e;
		}
	}

	public void addStream(String name, InputStream in, String fileName) {
		try {
			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			byte[] buffer = new byte[CHUNK];
			for (int n; (n = in.read(buffer)) > 0; ) copy.write(buffer, 0, n);
			addPart(fileHead(name, fileName), new java.io.ByteArrayInputStream(copy.toByteArray()), copy.size());
		} catch (IOException e) {
			error = e;
		}
	}

	private static String fileHead(String name, String fileName) {
		return "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream";
	}

	private void addPart(String head, InputStream body, long length) {
		heads.add(("--" + BOUNDARY + "\r\n" + head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		bodies.add(body);
		lengths.add(length);
	}

	/** Sends the request once and returns the response body, or null after an error. */
	public String send() {
		if (sent) return response;
		sent = true;
		if (error != null) return null;
		HttpURLConnection con = null;
		try {
			byte[] tail = ("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
			long total = tail.length;
			for (int i = 0; i < heads.size(); i++) total += heads.get(i).length + lengths.get(i) + 2;
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(120000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			con.setFixedLengthStreamingMode(total);
			start((int) total);
			long written = 0;
			try (OutputStream out = con.getOutputStream()) {
				byte[] buffer = new byte[CHUNK];
				for (int i = 0; i < heads.size(); i++) {
					out.write(heads.get(i));
					written += heads.get(i).length;
					try (InputStream in = bodies.get(i)) {
						int n;
						while ((n = in.read(buffer)) > 0) {
							out.write(buffer, 0, n);
							written += n;
							setProgress((int) written);
						}
					}
					out.write('\r');
					out.write('\n');
					written += 2;
				}
				out.write(tail);
				setProgress((int) total);
			}
			int status = con.getResponseCode();
			InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
			response = in == null ? "" : SurveyUtils.readStream(in);
			if (status < 200 || status > 299) {
				error = new IOException("HTTP " + status + " " + url);
			}
		} catch (Exception e) {
			error = e;
		} finally {
			if (con != null) con.disconnect();
		}
		return response;
	}

	/** The response body; sends the request first if that has not happened yet. */
	public String getResponse() {
		return send();
	}

	public Exception getError() {
		return error;
	}

	/** Called once with the body length before the body is written. */
	public void start(int total) {
	}

	/** Called with the number of body bytes written so far. */
	public void setProgress(int current) {
	}
}
