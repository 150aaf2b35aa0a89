// Stand-in for the UC game SDK (a sign-in and billing service no registry here serves).
package cn.gundam.sdk.shell.even;

/** Receives the SDK's events through its methods marked @Subscribe. */
public class SDKEventReceiver {
}
