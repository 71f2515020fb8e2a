/*
 * Stand-in for com.mirabex.tkapptester.TKTesterServiceInterface, the binder interface of the
 * separate tester app (TKAppTester), which is not part of this build. TestingBlock only holds a
 * field of this type and calls nothing on it, so nothing is declared.
 */
package com.mirabex.tkapptester;

public interface TKTesterServiceInterface {
}
