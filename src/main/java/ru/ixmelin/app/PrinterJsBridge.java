/*
 * Exposes Bluetooth printer operations to page JavaScript in the WebView and reports results back
 * by evaluating script in it. Calls from the page arrive through the annotated methods. Picker
 * opening is posted to the UI thread, while disconnecting and printing go to the manager's async
 * methods. Outcomes return through resolveRequest or resolveJson, keyed by the page's requestId,
 * and status changes are pushed as a chefprinter:status window event.
 */
package ru.ixmelin.app;

import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public class PrinterJsBridge {
  private final MainActivity activity;
  private final WebView webView;
  private final BluetoothPrinterManager printerManager;

  public PrinterJsBridge(MainActivity activity, WebView webView, BluetoothPrinterManager printerManager) {
    this.activity = activity;
    this.webView = webView;
    this.printerManager = printerManager;
    // Registering the listener here means the page gets status events as soon as the bridge
    // exists.
    this.printerManager.setStatusListener(this::notifyStatusChanged);
  }

  @JavascriptInterface
  public String status() {
    return printerManager.getStatusJson();
  }

  @JavascriptInterface
  public String appInfo() {
    try {
      JSONObject info = new JSONObject();
      info.put("platform", "android");
      info.put("versionName", "1.1.1");
      info.put("versionCode", 3);
      return info.toString();
    } catch (Exception ignored) {
      return "{\"platform\":\"android\"}";
    }
  }

  @JavascriptInterface
  public void setAllowedPrinters(String json) {
    printerManager.setAllowedPrintersJson(json);
  }

  @JavascriptInterface
  public void setUnrestricted(boolean unrestricted) {
    printerManager.setUnrestricted(unrestricted);
  }

  @JavascriptInterface
  public void connect(String requestId) {
    // JavaScript interface methods run on a background thread, so the picker has to be opened on
    // the UI thread.
    activity.runOnUiThread(() -> activity.openPrinterPicker(requestId, false));
  }

  /**
   * Opens the printer picker in inspect mode.
   */
  @JavascriptInterface
  public void inspect(String requestId) {
    activity.runOnUiThread(() -> activity.openPrinterPicker(requestId, true));
  }

  @JavascriptInterface
  public void disconnect() {
    printerManager.disconnectAsync();
  }

  @JavascriptInterface
  public void printBase64(String requestId, String base64) {
    byte[] data;
    try {
      // A null payload decodes as empty input. Malformed Base64 makes decode throw, and the
      // request is then answered as failed and not cancelled, with no print.
      data = Base64.decode(base64 == null ? "" : base64, Base64.DEFAULT);
    } catch (Exception exc) {
      resolveRequest(requestId, false, "Некорректные данные этикетки", false);
      return;
    }

    // The callback may run on any thread, because resolveRequest posts to the UI thread itself.
    printerManager.printAsync(data, (ok, error) -> resolveRequest(requestId, ok, error, false));
  }

  public void resolveRequest(String requestId, boolean ok, String error, boolean cancelled) {
    // A request without an id cannot be matched on the page, so nothing is sent.
    if (requestId == null || requestId.isEmpty()) return;
    // Quoting the id and the error keeps them valid JavaScript string literals. A null error is
    // sent as an empty string.
    final String js = "if (window._chefPrinterResolve) window._chefPrinterResolve("
        + JSONObject.quote(requestId) + ", "
        + ok + ", "
        + JSONObject.quote(error == null ? "" : error) + ", "
        + cancelled + ");";
    activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
  }

  /**
   * Resolves a request on the WebView side with a JSON payload
   * (or null when the payload is missing or empty) via
   * `window._chefPrinterResolveJson(requestId, payloadOrNull)`.
   */
  public void resolveJson(String requestId, String json) {
    if (requestId == null || requestId.isEmpty()) return;
    // The json is inserted verbatim as a JavaScript expression, so it must already be valid. Empty
    // or null input becomes the literal null.
    final String payload = (json == null || json.isEmpty()) ? "null" : json;
    final String js = "if (window._chefPrinterResolveJson) window._chefPrinterResolveJson("
        + JSONObject.quote(requestId) + ", " + payload + ");";
    activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
  }

  public void notifyStatusChanged() {
    // The status JSON goes unquoted into the event detail, and the try/catch keeps a script error
    // from escaping.
    final String js = "try{window.dispatchEvent(new CustomEvent('chefprinter:status',{detail:"
        + printerManager.getStatusJson() + "}));}catch(e){}";
    activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
  }
}
