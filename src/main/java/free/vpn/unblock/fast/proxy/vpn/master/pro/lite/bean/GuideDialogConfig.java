/*
 * Plain data holder for a guide dialog's settings, with public snake_case fields; @Keep stops code
 * shrinking from renaming or removing the class.
 */
package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.bean;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class GuideDialogConfig {
    public long version_code = 0;
    public String version_name;
    public int guide_type;
    public String title;
    public String negative_button;
    public String positive_button;
    public List<String> contents;
    public String backdrop_url;

    public List<Integer> show_times;

    public String track_url;

    public String package_name;
    public String change_log;
}
