/*
 * Wraps one device found by service discovery, built from either an Android NsdServiceInfo or a
 * JmDNS ServiceInfo, and fetches the device's details when they are first needed. The discovery
 * record supplies the name, address and port. The version and Wi-Fi getters call
 * initDaldatecDevice, which asks ConfigureFunction for a DeviceInfo and caches it once one
 * arrives, so the first getter call can involve a device query. Static helpers use HTTP:
 * getOTAAddress asks an update server where the firmware is, and getOTAUpdateStatusFromDevice
 * posts a status query to the device. For old firmware that reply is parsed here before the
 * EncodeAndDecode decoder is tried.
 */
package de.elvino.make01.config;

import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.daldatec.device.configure.ConfigureFunction;
import com.daldatec.device.configure.EncodeAndDecode;
import com.daldatec.device.configure.model.DevModel;
import com.daldatec.device.configure.model.DeviceInfo;
import com.daldatec.device.configure.model.OTAAddressInfo;
import com.daldatec.device.configure.model.DaldatecDevice;
import com.daldatec.device.configure.model.UpdateInfo;
import com.daldatec.device.configure.model.VersionInfo;
import com.daldatec.device.configure.model.WifiConfigInfo;

import de.obvetec.util.Streams;
import de.obvetec.util.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.jmdns.ServiceInfo;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class LintechDeviceInfo {

    private static final String LOG_TAG = LintechDeviceInfo.class.getName();

    /**
     * Connection data handed to the ConfigureFunction and EncodeAndDecode calls. Both constructors
     * fill its name, address and port, and the JmDNS one also fills its model.
     */
    private DaldatecDevice daldatecDevice;

    /**
     * Wi-Fi settings chosen for the device but not yet sent. It stays null until setNewWifiConfig
     * is called, and while it is null getWifiConfig returns a DHCP default.
     */
    private WifiConfigInfo newWifiConfig;

    /**
     * Cached result of the detail query. Null means no query has run yet or the last one returned
     * null.
     */
    private DeviceInfo deviceInfo;
    /**
     * Identity used by equals and hashCode, built once in the constructor from the service name
     * and the DaldatecDevice address fields read at that moment.
     */
    private final String uniqueName;
    /**
     * Display name: the service name with everything up to and including its first '@' removed.
     */
    private String name;

    /**
     * Takes the name, host address and port from an Android NSD result. The service must already
     * be resolved, because getHost() is dereferenced.
     */
    public LintechDeviceInfo(NsdServiceInfo nsdServiceInfo) {
        daldatecDevice = new DaldatecDevice();
        newWifiConfig = null;
        name = nsdServiceInfo.getServiceName();
        // Example: a service name of abc@Living becomes Living, and a name without '@' stays
        // whole.
        if (name.contains("@")) {
            name = name.substring(name.indexOf("@") + 1);
        }
        uniqueName = nsdServiceInfo.getServiceName() + ":" + daldatecDevice.mIpAddress + ":" + daldatecDevice.mMacAddress;
        daldatecDevice.mName = nsdServiceInfo.getServiceName();
        daldatecDevice.mIpAddress = nsdServiceInfo.getHost().getHostAddress();
        daldatecDevice.mPort = Integer.toString(nsdServiceInfo.getPort());
    }

    /**
     * Builds the same wrapper from a JmDNS record and also reads the model from its model TXT
     * property.
     */
    public LintechDeviceInfo(ServiceInfo MDNSServiceInfo) {
        daldatecDevice = new DaldatecDevice();
        newWifiConfig = null;
        name = MDNSServiceInfo.getName();
        // Same '@' rule as in the NSD constructor.
        if (name.contains("@")) {
            name = name.substring(name.indexOf("@") + 1);
        }
        uniqueName = MDNSServiceInfo.getName() + ":" + daldatecDevice.mIpAddress + ":" + daldatecDevice.mMacAddress;
        daldatecDevice.mName = MDNSServiceInfo.getName();
        daldatecDevice.mModel = MDNSServiceInfo.getPropertyString("model");
        // Only addresses without ':' (IPv4 literals) are taken. If there are several, the last one
        // in the array wins; if there are none, mIpAddress keeps whatever the new DaldatecDevice
        // held.
        for (InetAddress inetAddress : MDNSServiceInfo.getInetAddresses()) {
            if (inetAddress.getHostAddress().indexOf(":") == -1) {
                daldatecDevice.mIpAddress = inetAddress.getHostAddress();
            }
        }
        daldatecDevice.mPort = Integer.toString(MDNSServiceInfo.getPort());
    }

    public DaldatecDevice getDaldatecDevice() {
        return daldatecDevice;
    }

    /**
     * Queries at most until one query succeeds. A non-null result is cached and never fetched
     * again, while a null result leaves deviceInfo null so the next call tries again. Returns
     * whether details are now available.
     */
    public boolean initDaldatecDevice() {
        if (deviceInfo == null) {
            deviceInfo = ConfigureFunction.getDetailFromDevice(daldatecDevice);
        }
        if (deviceInfo != null) {
            if (deviceInfo.mWifiInfo.IsConfiged) {

            }
        }
        return isInitialized();
    }

    public boolean isInitialized() {
        return (deviceInfo != null);
    }

    public boolean isAccessPoint() {
        initDaldatecDevice();
        // ist dieses Device noch nicht konfiguriert, so ist klar, dass es AccessPoint sein muss
        return (deviceInfo == null) || DevModel.AP.equals(deviceInfo.mWifiInfo.mWifiModel);
    }

    private String getIdentifier() {
        return uniqueName;
    }

    /**
     * Equality and the hash both depend only on uniqueName, so the two stay consistent when
     * wrappers are kept in sets or as map keys.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof LintechDeviceInfo) && getIdentifier().equals(((LintechDeviceInfo) o).getIdentifier());
    }

    @Override
    public int hashCode() {
        return getIdentifier().hashCode();
    }

    public String getName() {
        return name;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * The three version getters go through here, so whichever runs first may trigger the detail
     * query. All of them return null while no details are available.
     */
    private VersionInfo getVersionInfo() {
        initDaldatecDevice();
        return (deviceInfo == null) ? null : deviceInfo.mVsersionInfo;
    }

    public WifiConfigInfo getDeviceWiFiInfo() {
        initDaldatecDevice();
        return (deviceInfo == null) ? null : deviceInfo.mWifiInfo;
    }

    public String getFirmwareVersion() {
        VersionInfo versionInfo = getVersionInfo();
        return (versionInfo == null) ? null : versionInfo.softwareversion;
    }

    public String getSerialNumber() {
        VersionInfo versionInfo = getVersionInfo();
        return (versionInfo == null) ? null : versionInfo.serialnumber;
    }

    public String getHardwareVersion() {
        VersionInfo versionInfo = getVersionInfo();
        return (versionInfo == null) ? null : versionInfo.hardwareversion;
    }

    private static String getMacFromArpCache(String ip) {
        if (ip == null)
            return null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");
                if ((splitted != null) && (splitted.length >= 4)
                        && ip.equals(splitted[0])) {
                    // Basic sanity check
                    String mac = splitted[3];
                    if (mac.matches("..:..:..:..:..:..")) {
                        return mac;
                    } else {
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }
        }
        return null;
    }

    private static DeviceInfo getDeviceInfoForDaldatecDevice(DaldatecDevice daldatecDevice) {
        DeviceInfo retdevInfo = new DeviceInfo();
        try {
            URL url = new URL("http://" + daldatecDevice.getIpAddress() + ":" + daldatecDevice.getPort() + "/api/v10/configure.action");

            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("POST");
            DataOutputStream wr = new DataOutputStream(httpConnection.getOutputStream());
            JSONObject jsonGetUpgrate_cmd = new JSONObject();
            try {
                jsonGetUpgrate_cmd.put("action", "query");
                wr.writeBytes(jsonGetUpgrate_cmd.toString());
                wr.flush();
                wr.close();
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }

            StringBuffer response = new StringBuffer();
            InputStream is = httpConnection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();
            Log.e("Rsp: ", response.toString());
            EncodeAndDecode.JsonDecode jsdecode = EncodeAndDecode.getJsonDecode();
            retdevInfo = jsdecode.getDevConfigure(daldatecDevice, response.toString());
            return retdevInfo;

        } catch (IOException e) {
            Log.e("Rsp", e.getMessage(), e);
        }
        return retdevInfo;
    }

    public void setNewWifiConfig(WifiConfigInfo info) {
        newWifiConfig = info;
    }

    /**
     * Returns the config stored by setNewWifiConfig. If none was stored, it returns a new
     * WifiConfigInfo with only DHCP selected; that default is not kept, so each call builds a
     * fresh one.
     */
    public WifiConfigInfo getWifiConfig() {
        if (newWifiConfig != null) {
            return newWifiConfig;
        }
        WifiConfigInfo ret = new WifiConfigInfo();
        ret.mDHCPSwitch = WifiConfigInfo.DHCPSwitch.DHCP;
        return ret;
    }

    /**
     * Asks the update server which firmware the device should get. OTAFlag becomes fail when the
     * request, the body read or the status code fails, and false when the body is filenotexist.
     * Otherwise the whole result comes from the JSON decoder.
     */
    public static OTAAddressInfo getOTAAddress(String OTAServerAddress, VersionInfo versionInfo, DaldatecDevice daldatecDevice) {
        OTAAddressInfo OTApropertyInfo = new OTAAddressInfo();
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse httpResponse = null;
        try {
            String serverAddressPrefix = Strings.assurePrefix("http://", OTAServerAddress.trim());
            String queryURL = Strings.removeSuffix(serverAddressPrefix, "/") + "/api/v10/upgrate.php?model=" + URLEncoder.encode(Strings.toString(daldatecDevice.mModel, "HBM10").trim(), "UTF-8") + "&swver=" + versionInfo.softwareversion;
            Log.i(LOG_TAG, "address query: " + queryURL);
            HttpGet getRequest = new HttpGet(queryURL);
            httpResponse = httpclient.execute(getRequest);
        } catch (IOException e) {
            OTApropertyInfo.OTAFlag = "fail";
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        // The response is only null here when execute threw, so OTAFlag is already fail.
        if (httpResponse == null) {
            return OTApropertyInfo;
        }
        StatusLine statusLine = httpResponse.getStatusLine();
        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                httpResponse.getEntity().writeTo(out);
                out.close();
            } catch (IOException e) {
                OTApropertyInfo.OTAFlag = "fail";
                Log.e(LOG_TAG, e.getMessage(), e);
                return OTApropertyInfo;
            }
            String responseString = out.toString();
            Log.i(LOG_TAG, "response: " + responseString);
            // A plain filenotexist body is reported as OTAFlag false, which keeps it apart from
            // the transport and status failures marked fail.
            if (responseString.equals("filenotexist")) {
                OTApropertyInfo.OTAFlag = "false";
            } else {
                EncodeAndDecode.JsonDecode jsonDecode = EncodeAndDecode.getJsonDecode();
                // This replaces the prepared object, so the decoder alone decides the returned
                // OTAFlag.
                OTApropertyInfo = jsonDecode.getOTAAddress(responseString);
            }
        } else {
            try {

                // For a non-200 answer the flag is set and the body stream is closed. The reason
                // phrase is thrown only so that the catch below logs it.
                OTApropertyInfo.OTAFlag = "fail";
                httpResponse.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            } catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
        return OTApropertyInfo;
    }

    /**
     * POSTs {"action":"querystatus"} to the device's otaupgrade endpoint and turns the reply into
     * an UpdateInfo, returning null on any IOException. currentDevice supplies the firmware
     * version, and reading it may trigger that device's detail query.
     */
    public static UpdateInfo getOTAUpdateStatusFromDevice(DaldatecDevice daldatecDevice, LintechDeviceInfo currentDevice) {
        try {
            String queryURL = "http://" + daldatecDevice.getIpAddress() + ":" + daldatecDevice.getPort() + "/api/v10/otaupgrade.action";
            Log.i(LOG_TAG, "status query: " + queryURL);
            URL url = new URL(queryURL);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("POST");
            // Output is off by default on HttpURLConnection, and without this getOutputStream
            // would throw instead of sending the request body.
            httpConnection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(httpConnection.getOutputStream());
            JSONObject jsonGetUpgrate_cmd = new JSONObject();
            try {
                jsonGetUpgrate_cmd.put("action", "querystatus");
                wr.writeBytes(jsonGetUpgrate_cmd.toString());
                wr.flush();
                wr.close();
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }

            // Lines are joined with '\r' because readLine strips the line breaks.
            StringBuilder responseUpdate = new StringBuilder();
            InputStream is = httpConnection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            try {
                String line;
                while ((line = rd.readLine()) != null) {
                    responseUpdate.append(line);
                    responseUpdate.append('\r');
                }
            } finally {
                Streams.close(rd);
                httpConnection.disconnect();
            }
            String responseString = responseUpdate.toString();
            Log.i(LOG_TAG, "response: " + responseString);
            // older firmware answers with its own status format, which is parsed here
            final UpdateInfo OTAUpdateInfo;
            // When parseStatusInfo cannot parse the reply and returns null, the generic decoder is
            // tried, just as for newer firmware.
            if (isOldFirmware(currentDevice.getFirmwareVersion())) {
                OTAUpdateInfo = parseStatusInfo(responseString);
                if (OTAUpdateInfo != null) {
                    return OTAUpdateInfo;
                }
            }
            EncodeAndDecode.JsonDecode jsonDecode = EncodeAndDecode.getJsonDecode();
            return jsonDecode.getOTAUpdateStatus(responseString);
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Counts firmware as old when the version part chosen by Strings.splitAndGetPart(firmware,
     * '_', -1) is at most 1.0.4. Traced: 0.9, 1, 1.0 and 1.0.4 give true; 1.0.5, 1.1 and 2.0 give
     * false. An empty part list or a non-numeric number gives false, so unknown formats take the
     * newer path.
     */
    private static boolean isOldFirmware(String firmware) {
        String fwVersion = Strings.splitAndGetPart(firmware, '_', -1);

        List<String> list = Strings.split(fwVersion, '.');
        if (list.size() == 0) return false;
        try {
            int major = Integer.parseInt(list.get(0));
            if (major > 1) return false;
            if (major < 1) return true;
            // Missing minor or release parts act like zero, which is why 1 and 1.0 count as old.
            // Parts after the third are never read.
            if (list.size() < 2) return true;
            int minor = Integer.parseInt(list.get(1));
            if (minor > 0) return false;
            if (list.size() < 3) return true;
            int release = Integer.parseInt(list.get(2));
            return release <= 4;
        } catch (NumberFormatException nfe) {
            Log.e(LOG_TAG, nfe.getMessage());
            return false;
        }
    }

    /**
     * Maps the old firmware's JSON reply to an UpdateInfo. Progress and file name are copied as
     * strings. The status and errinfo words are trimmed and lower-cased and become codes 1 to 5;
     * blank or unknown words leave the field untouched. Returns null if the reply is not valid
     * JSON.
     */
    private static UpdateInfo parseStatusInfo(String responseString) {
        try {
            UpdateInfo updateInfo = new UpdateInfo();

            JSONObject imJson = new JSONObject(responseString);
            updateInfo.OTADownloadProgress = getStringSafe(imJson, "downprogress");
            updateInfo.OTADownloadFileName = getStringSafe(imJson, "downfilename");


            String status = getStringSafe(imJson, "status");
            if (!Strings.isWhite(status)) {
                status = status.trim().toLowerCase();
                if ("downloading".equals(status)) {
                    updateInfo.OTAStatus = 1;
                } else if ("downloaded".equals(status)) {
                    updateInfo.OTAStatus = 2;
                } else if ("updating".equals(status)) {
                    updateInfo.OTAStatus = 3;
                } else if ("md5checking".equals(status) || "checking".equals(status)) {
                    updateInfo.OTAStatus = 4;
                } else if ("fail".equals(status)) {
                    updateInfo.OTAStatus = 5;
                }
            }

            String errinfo = getStringSafe(imJson, "errinfo");
            if (!Strings.isWhite(errinfo)) {
                errinfo = errinfo.trim().toLowerCase();
                if ("filenotexist".equals(errinfo)) {
                    updateInfo.OTAErrorCode = 1;
                } else if ("downloadfail".equals(errinfo)) {
                    updateInfo.OTAErrorCode = 2;
                } else if ("md5checkfail".equals(errinfo)) {
                    updateInfo.OTAErrorCode = 3;
                } else if ("flasherasefail".equals(errinfo)) {
                    updateInfo.OTAErrorCode = 4;
                } else if ("updatingfail".equals(errinfo)) {
                    updateInfo.OTAErrorCode = 5;
                }
            }
            return updateInfo;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * A key that getString cannot read gives an empty string instead of failing the whole parse.
     * The declared JSONException is never thrown from here.
     */
    private static String getStringSafe(JSONObject json, String key) throws JSONException {
        try {
            return json.getString(key);
        } catch (JSONException je) {
            Log.w(LOG_TAG, je.getMessage());
            return "";
        }
    }

    /**
     * Parses a sample downloading reply and prints its status code, which the mapping in
     * parseStatusInfo sets to 1.
     */
    public static void main(String[] args) {
        String responseString = "{\"status\":\"downloading\",\"downprogress\":\"9  \",\"downfilename\":\"rootfs.tar.bz2\",\"errinfo\":\"\"}";
        UpdateInfo updateInfo = parseStatusInfo(responseString);
        System.out.println("status: " + updateInfo.OTAStatus);
    }

}
