// Stand-in for the host program's API: an artifact of a configuration (no members used).
package com.lanronia.sqlfocus.core.configuration;

public interface IArtifact {
}
