/*
 * Holds string constants naming individual policy settings, in three groups: application lists,
 * encryption and S/MIME requirements, and allow switches; the class has no state or behaviour.
 */
package com.htc.android.mail.eassvc.provision;

/**
 * Names of policy settings that ProvisionUtil handles one by one; each equals its EASProvisionDoc
 * field.
 */
public final class PolicyKeys {
    /**
     * The values are exact literals with mixed capitals such as IrDA and SMIME, and Java string
     * equality is case-sensitive, so a key spelled with other capitals is a different key.
     */
    public static final String APPROVED_APPLICATION_LIST = "ApprovedApplicationList";
    public static final String UNAPPROVED_IN_ROM_APPLICATION_LIST = "UnapprovedInROMApplicationList";
    public static final String DEVICE_ENCRYPTION_ENABLED = "DeviceEncryptionEnabled";
    public static final String REQUIRE_SIGNED_SMIME_MESSAGES = "RequireSignedSMIMEMessages";
    public static final String REQUIRE_ENCRYPTED_SMIME_MESSAGES = "RequireEncryptedSMIMEMessages";
    public static final String REQUIRE_SIGNED_SMIME_ALGORITHM = "RequireSignedSMIMEAlgorithm";
    /**
     * The algorithm keys differ in form: the signing key says Signed, while this one says
     * Encryption rather than Encrypted.
     */
    public static final String REQUIRE_ENCRYPTION_SMIME_ALGORITHM = "RequireEncryptionSMIMEAlgorithm";
    public static final String ALLOW_SMIME_ENCRYPTION_ALGORITHM_NEGOTIATION = "AllowSMIMEEncryptionAlgorithmNegotiation";
    public static final String ALLOW_UNSIGNED_APPLICATIONS = "AllowUnsignedApplications";
    public static final String ALLOW_UNSIGNED_INSTALLATION_PACKAGES = "AllowUnsignedInstallationPackages";
    public static final String ALLOW_IRDA = "AllowIrDA";
    public static final String ALLOW_DESKTOP_SYNC = "AllowDesktopSync";
    public static final String ALLOW_SMIME_SOFT_CERTS = "AllowSMIMESoftCerts";
    public static final String ALLOW_REMOTE_DESKTOP = "AllowRemoteDesktop";

    /**
     * The private constructor leaves the class as a holder of constants that cannot be
     * instantiated from outside.
     */
    private PolicyKeys() {
    }
}
