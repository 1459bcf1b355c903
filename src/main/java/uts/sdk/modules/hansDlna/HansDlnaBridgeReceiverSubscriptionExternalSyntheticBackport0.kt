/*
 * Declares an empty public class with no fields, methods or state.
 */
package uts.sdk.modules.hansDlna

public /* synthetic */ class HansDlnaBridgeReceiverSubscriptionExternalSyntheticBackport0 {
}
