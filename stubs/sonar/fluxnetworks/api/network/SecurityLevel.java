// Stand-in for Flux Networks' network security levels (sonar.fluxnetworks.api.network.SecurityLevel).
package sonar.fluxnetworks.api.network;

public enum SecurityLevel {
    PUBLIC, ENCRYPTED, PRIVATE
}
