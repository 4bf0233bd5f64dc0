/*
 * Decides which console URLs may be opened and which hosts the remote viewer may contact. allows
 * accepts the fixed console URL, or an https session link on the console host whose fragment
 * carries a strict list of options. viewerAuthority accepts the console host or gateway hosts that
 * match a fixed pattern. Both are stateless checks.
 */
package cn.garlerix.companion;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/** URL policy for the Guiyuan console and the cloud phone viewer hosts. */
final class GuiyuanLogin {
    static final String CONSOLE = "https://console.chinac.com/front/#/CloudMobile/UserConsole/MobileManagement/MobileManagement";
    static final String HOST = "console.chinac.com";

    private static final String SESSION = "/CloudMobile/Single?";
    /**
     * Gateway host: a label starting with cpgw- followed by hyphen-separated groups of lowercase
     * letters and digits, under the fixed domain.
     */
    private static final Pattern GATEWAY = Pattern.compile("cpgw-[a-z0-9]+(?:-[a-z0-9]+)*\\.chinac\\.com");
    private static final Set<String> PANEL_OPTIONS = new HashSet<>(Arrays.asList(
        "ShowBottomBar", "ShowCameraBtn", "ShowScreenShotBtn", "ShowShakeBtn",
        "ShowClipboardBtn", "ShowCleanAppBtn", "AutoRotate", "Fill", "Muted",
        "Resolution"));

    static boolean viewerAuthority(String authority) {
        // The length cap limits the gateway label to 63 characters before the regex runs. The
        // pattern must match the whole authority, so a port or user info makes the check fail.
        return HOST.equals(authority) || authority != null &&
            authority.length() <= ".chinac.com".length() + 63 &&
            GATEWAY.matcher(authority).matches();
    }

    /**
     * Allows only the console root and the single phone session route.
     * Each fragment option must appear once and carry a validated value; Code is required.
     */
    static boolean allows(String value) {
        if (CONSOLE.equals(value)) return true;
        if (value == null) return false;
        try {
            // Raw, still-encoded components are compared, so an encoded path or host cannot equal
            // the literal forms.
            URI url = URI.create(value);
            String path = url.getRawPath();
            String fragment = url.getRawFragment();
            if (!"https".equals(url.getScheme()) || !HOST.equals(url.getRawAuthority()) ||
                !("/front".equals(path) || "/front/".equals(path)) ||
                url.getRawQuery() != null || fragment == null ||
                !fragment.startsWith(SESSION)) return false;
            Set<String> names = new HashSet<>();
            String options = fragment.substring(SESSION.length());
            // Limit −1 keeps trailing empty pieces, so a trailing or doubled & produces an empty
            // option that fails the '=' check. Example: Code=a1&Muted=1 passes, while
            // Code=a&Code=b fails on the repeated name.
            for (String option : options.split("&", -1)) {
                int equals = option.indexOf('=');
                if (equals <= 0) return false;
                String name = option.substring(0, equals);
                if (!names.add(name)) return false;
                // Prefixing # and reading getFragment percent-decodes the value before it is
                // checked against the allowed characters.
                String optionValue = URI.create("#" + option.substring(equals + 1)).getFragment();
                if ("Code".equals(name)) {
                    if (!optionValue.matches("[A-Za-z0-9_./+=~-]+")) return false;
                } else if (!PANEL_OPTIONS.contains(name) || !optionValue.matches("[A-Za-z0-9]+")) return false;
            }
            return names.contains("Code");
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}
