// Stand-in of the optional mod Chronicles RP (mod id cronicasrp), written from this mod's calls.
package pt.cronicasrp;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;
import pt.cronicasrp.domain.CharacterProfile;
import pt.cronicasrp.domain.ProfileStorage;

public final class ModAttachments {
    private static final AttachmentType<CharacterProfile> TYPE = AttachmentType.builder(() -> CharacterProfile.NONE).serialize(ProfileStorage.CODEC).build("cronicasrp:profile");
    /** The player's profile; it starts not created. */
    public static final Supplier<AttachmentType<CharacterProfile>> PROFILE = () -> TYPE;

    private ModAttachments() {}
}
