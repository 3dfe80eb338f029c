// Stand-in for the web-app runtime's user authorizer that signs no one in (no sign-in service here).
package dev.cobalt.account;

public class NoopUserAuthorizer {}
