/*
 * Builds a multipart/form-data body in memory for Volley: text fields from getParams(), then file
 * parts from getByteData(). Each part opens with the boundary, and a final boundary line closes
 * the body. Subclasses supply the data by overriding those two methods. The reply reaches the
 * listener as the raw NetworkResponse, leaving parsing to the caller.
 */
package android.deliveryboy.com.utils.networks.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A Volley request whose body is one multipart/form-data form: getParams() as text fields and
 * getByteData() as file parts.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * Fixed per request at construction, so the content type and every part's delimiter agree.
     */
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * The file parts by field name.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // Null by default, which gives a body with text fields only.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Volley's getParams gives null unless overridden, which leaves no text parts.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> field : params.entrySet()) {
                    // Null values are skipped; the rest are sent as UTF-8.
                    if (field.getValue() != null) {
                        part(out, "form-data; name=\"" + field.getKey() + "\"", null, field.getValue().getBytes("UTF-8"));
                    }
                }
            }
            Map<String, DataPart> files = getByteData();
            if (files != null) {
                for (Map.Entry<String, DataPart> file : files.entrySet()) {
                    DataPart data = file.getValue();
                    // A DataPart with a null type gets no Content-Type line.
                    part(out, "form-data; name=\"" + file.getKey() + "\"; filename=\"" + data.fileName + "\"", data.type, data.content);
                }
            }
            // The closing delimiter ends with two dashes. With no fields at all, the body is just
            // this line.
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    private void part(ByteArrayOutputStream out, String disposition, String type, byte[] content) throws IOException {
        // For example, field "name" with value "Ann" becomes: --boundary, CRLF,
        // Content-Disposition: form-data; name="name", CRLF, a blank line, Ann, CRLF.
        String head = "--" + boundary + "\r\nContent-Disposition: " + disposition + "\r\n"
                + (type != null ? "Content-Type: " + type + "\r\n" : "") + "\r\n";
        out.write(head.getBytes("UTF-8"));
        out.write(content);
        out.write("\r\n".getBytes("UTF-8"));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Keeps the raw response and derives its cache entry from the headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /**
     * One file part: its file name, bytes and content type.
     */
    public static class DataPart {
        final String fileName;
        final byte[] content;
        final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
