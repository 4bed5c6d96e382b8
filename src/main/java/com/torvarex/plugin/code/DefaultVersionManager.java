/*
 * Parses the version as a semantic version and tests it against the constraint expression.
 */
package com.torvarex.plugin.code;

import com.github.zafarkhaja.semver.Version;

public class DefaultVersionManager implements VersionManager{

    @Override
    public boolean satisfies(String constraint, String version) {
        return Version.valueOf(version).satisfies(constraint);
    }
}
