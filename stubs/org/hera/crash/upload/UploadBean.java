// Stand-in for the hera crash SDK's report header (org.hera.crash.upload.UploadBean), passed as the Intent
// extra "upload_bean".
package org.hera.crash.upload;

import java.io.Serializable;

public class UploadBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String clientId;
    public String product;
    public String productKey;
    public String versionCode;
    public String versionName;
    public String extraInfo;
}
