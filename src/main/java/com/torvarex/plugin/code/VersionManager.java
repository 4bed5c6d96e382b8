/*
 * Contract for testing a version string against a constraint, with the constraint passed first.
 */
package com.torvarex.plugin.code;

/**
 *
 * 版本管理,使用semver.org 规范
 *
 */
public interface VersionManager {

    boolean satisfies(String constraint, String version);

}
