/*
 * Carries one hit of a compliance check back to the caller: the check type and level that fired,
 * plus key, name, msg and htmlMsg filled in through setters.
 */
package kd.imc.rim.common.invoice.verify.dto;

/**
 * 合规性校验命中结果。放入结果 JSON 的 verifyResult 后再按 JSON 读取，
 * 因此 configType、config、key、name、msg、htmlMsg 均为 bean 属性。
 */
public class VerifyResultDto {

    private String configType;

    private String config;

    private String key;

    private String name;

    private String msg;

    private String htmlMsg;

    /**
     * configType and config have no setters, so they are fixed here; the other fields start null.
     */
    public VerifyResultDto(String configType, String config) {
        this.configType = configType;
        this.config = config;
    }

    /**
     * Delegates to the two-argument constructor, then sets key.
     */
    public VerifyResultDto(String configType, String config, String key) {
        this(configType, config);
        this.key = key;
    }

    public String getConfigType() {
        return configType;
    }

    public String getConfig() {
        return config;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getHtmlMsg() {
        return htmlMsg;
    }

    public void setHtmlMsg(String htmlMsg) {
        this.htmlMsg = htmlMsg;
    }
}
