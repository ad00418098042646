/*
 * Registers three contract board block variants, their block items and a creative tab, and wires
 * the mod's network, sound, catalog, command and lifecycle listeners. The deferred registers only
 * take effect once the constructor hands them the mod event bus; registration and networking
 * listen on that bus, while catalog loading, commands, logout and shutdown listen on the NeoForge
 * game bus. A permission-gated command hands boards to the calling player. Logout and server stop
 * clear per-player and per-server state held by the contract and daily services.
 */
package pt.contracts;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

import pt.contracts.daily.DailyCatalog;
import pt.contracts.daily.DailyEvents;
import pt.contracts.daily.DailyNetwork;
import pt.contracts.daily.DailyService;
import pt.contracts.daily.DailySounds;
import pt.contracts.network.ContractsNetwork;

@Mod("contracts")
public final class ContractsMod {
    public static final String ID = "contracts";
    public static final Logger LOG = LogUtils.getLogger();

    /**
     * Deferred registers hold suppliers, and the entries are created only when the registry events
     * fire on the mod bus after register(bus) has been called.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);

    /**
     * Each variant calls boardProperties() separately, so each block gets its own fresh Properties
     * object.
     */
    public static final DeferredBlock<ContractBoardBlock> BOARD = BLOCKS.register("contract_board",
            () -> new ContractBoardBlock(ContractBoardBlock.Variant.SMALL, boardProperties()));
    public static final DeferredBlock<ContractBoardBlock> TALL_BOARD = BLOCKS.register("tall_contract_board",
            () -> new ContractBoardBlock(ContractBoardBlock.Variant.TALL, boardProperties()));
    public static final DeferredBlock<ContractBoardBlock> WIDE_BOARD = BLOCKS.register("wide_contract_board",
            () -> new ContractBoardBlock(ContractBoardBlock.Variant.WIDE, boardProperties()));

    static {
        // Static initializers run in textual order, so the three block holders above already exist
        // here; this block must stay below those fields.
        ITEMS.registerSimpleBlockItem(BOARD);
        ITEMS.registerSimpleBlockItem(TALL_BOARD);
        ITEMS.registerSimpleBlockItem(WIDE_BOARD);
    }

    /**
     * The icon and display items call get() lazily, so they resolve only after the blocks and
     * items have been registered.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("contracts",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.contracts"))
                    .icon(() -> new ItemStack(BOARD.get()))
                    .displayItems((parameters, output) -> {
                        output.accept(BOARD.get());
                        output.accept(TALL_BOARD.get());
                        output.accept(WIDE_BOARD.get());
                    })
                    .build());

    /**
     * Strength 2.5 sets both hardness and blast resistance. noOcclusion keeps neighbouring faces
     * rendered around the board model, and PushReaction.BLOCK stops pistons from moving it.
     */
    private static BlockBehaviour.Properties boardProperties() {
        return BlockBehaviour.Properties.of()
                .strength(2.5f)
                .sound(SoundType.WOOD)
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK);
    }

    public ContractsMod(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        TABS.register(bus);
        bus.addListener(ContractsNetwork::register);
        bus.addListener(DailyNetwork::register);
        DailySounds.register(bus);
        NeoForge.EVENT_BUS.addListener(DailyCatalog::register);
        NeoForge.EVENT_BUS.addListener(ContractsMod::commands);
        NeoForge.EVENT_BUS.addListener(ContractsMod::logout);
        NeoForge.EVENT_BUS.addListener(ContractsMod::stopped);
    }

    private static void commands(final RegisterCommandsEvent event) {
        // Permission level 2 is the usual operator and command-block level.
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("contracts")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("board").executes(context -> {
                    // Throws a command failure when the source is not a player, such as the server
                    // console.
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    ItemStack stack = new ItemStack(BOARD.get());
                    // When the inventory cannot take the stack, it is dropped at the player
                    // instead so the item is not lost.
                    if (!player.getInventory().add(stack)) player.drop(stack, false);
                    return 1;
                }))
                .then(Commands.literal("boards").requires(source -> source.hasPermission(2)).executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // Gives exactly one of each variant, three stacks in total, in small, tall,
                    // wide order.
                    for (var board : List.of(BOARD, TALL_BOARD, WIDE_BOARD)) {
                        ItemStack stack = new ItemStack(board.get());
                        if (!player.getInventory().add(stack)) player.drop(stack, false);
                    }
                    return 1;
                }));
        event.getDispatcher().register(command);
    }

    /**
     * Releases the leaving player's session state in both services so nothing stale remains when
     * that UUID returns.
     */
    private static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
        ContractsService.logout(event.getEntity().getUUID());
        DailyService.logout(event.getEntity().getUUID());
    }

    /**
     * Static service state would otherwise outlive the server and carry into the next server
     * started in the same process, for example when a singleplayer world is reopened.
     */
    private static void stopped(final ServerStoppedEvent event) {
        ContractsService.clearSessions();
        DailyService.clear();
        DailyEvents.clear();
    }
}
