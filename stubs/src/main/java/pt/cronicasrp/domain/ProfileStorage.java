// Stand-in of the optional mod Chronicles RP (mod id cronicasrp), written from this mod's calls.
package pt.cronicasrp.domain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/** The profile as NBT: {created, name, balance, progress: {reputation, missions}}. */
public final class ProfileStorage {
    public static final Codec<CharacterProfile> CODEC = new Codec<>() {
        @Override @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CharacterProfile profile) {
            if (ops != NbtOps.INSTANCE) return DataResult.error(() -> "Only NBT is supported");
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("created", profile.created());
            tag.putString("name", profile.name());
            tag.putLong("balance", profile.balance());
            CompoundTag progress = new CompoundTag();
            progress.putInt("reputation", profile.progress().reputation());
            progress.putInt("missions", profile.progress().missions());
            tag.put("progress", progress);
            return DataResult.success((T) tag);
        }

        @Override
        public <T> DataResult<CharacterProfile> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof CompoundTag tag) || !tag.contains("balance", Tag.TAG_LONG) || !tag.contains("progress", Tag.TAG_COMPOUND))
                return DataResult.error(() -> "Not a character profile: " + input);
            CompoundTag progress = tag.getCompound("progress");
            try {
                return DataResult.success(new CharacterProfile(tag.getBoolean("created"), tag.getString("name"), tag.getLong("balance"),
                        new RpProgress(progress.getInt("reputation"), progress.getInt("missions"))));
            } catch (IllegalArgumentException invalid) {
                return DataResult.error(invalid::getMessage);
            }
        }
    };

    private ProfileStorage() {}
}
