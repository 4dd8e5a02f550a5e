// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A registry entry: its key, which may be absent, and the tags it carries. */
public class Holder<T> {
	private final ResourceKey<T> key;
	private final Set<TagKey<T>> tags;

	public Holder(ResourceKey<T> key, Set<TagKey<T>> tags) {
		this.key = key;
		this.tags = tags;
	}

	public boolean is(TagKey<T> tag) {
		return tags.contains(tag);
	}

	public boolean is(ResourceKey<T> key) {
		return key.equals(this.key);
	}

	public Optional<ResourceKey<T>> unwrapKey() {
		return Optional.ofNullable(key);
	}
}
