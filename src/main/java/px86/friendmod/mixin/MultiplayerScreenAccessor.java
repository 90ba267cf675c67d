/*
 * Mixin accessor on the multiplayer join screen: code holding that screen can cast it to this
 * interface and read its serverSelectionList widget.
 */
package px86.friendmod.mixin;

import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(JoinMultiplayerScreen.class)
public interface MultiplayerScreenAccessor {
	@Accessor("serverSelectionList")
	ServerSelectionList friendmod$getServerListWidget();
}
