// Stand-in for the UC game SDK (a sign-in and billing service no registry here serves).
package cn.gundam.sdk.shell.exception;

public class AliNotInitException extends Exception {
}
