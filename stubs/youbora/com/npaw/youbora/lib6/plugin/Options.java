// Stand-in for the NPAW Youbora library (lib6): Options, which keeps what is set on it.
package com.npaw.youbora.lib6.plugin;

public class Options {
    private String accountCode;
    private String contentLanguage;

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public String getContentLanguage() {
        return contentLanguage;
    }

    public void setContentLanguage(String contentLanguage) {
        this.contentLanguage = contentLanguage;
    }
}
