/*
 * Holds the string keys for parameters. Several keys differ from their constant names beyond case,
 * such as PSEC with p_sec and TARURI with tar_uri, so read key.
 */
package app.analytics2

/**
 * Parameter keys.
 */
enum class ParamKey(val key: String) {
    PSEC("p_sec"),
    PSUBSEC("p_subsec"),
    PT("pt"),
    PCT("pct"),
    CBE("cbe"),
    PSTAID("pstaid"),
    PAID("paid"),
    AID("aid"),
    G("g"),
    ELM("elm"),
    SEC("sec"),
    MPOS("mpos"),
    CPOS("cpos"),
    POS("pos"),
    ERROR_TYPE("error_type"),
    ERROR_CODE("error_code"),
    ERROR_DESC("error_desc"),
    SHARE_TARGET("share_target"),
    PKGT("pkgt"),
    SLK("slk"),
    PD("pd"),
    LAYOUT("layout"),
    TARURI("tar_uri")
    ;

}
