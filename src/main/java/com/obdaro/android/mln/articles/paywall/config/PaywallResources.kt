package com.obdaro.android.mln.articles.paywall.config

/**
 * The paywall's texts, the PAYWALL_TEXT_CONFIG_OBJECT setting: the prompt, and the assist text
 * whose e-mail address and phone number, where they appear in it, become links.
 */
class PaywallResources(
    val promptResources: PromptResources,
    val assistText: String?,
    val assistEmail: String?,
    val assistPhone: String?,
) {
    /**
     * Each prompt text may be null; nothing here supplies a default.
     */
    class PromptResources(val title: String?, val description: String?, val action: String?)
}
