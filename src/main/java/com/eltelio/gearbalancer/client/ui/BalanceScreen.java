/*
 * The mod's one screen: the gear table, charts, ranking, compare and details over the client's
 * Catalog, opened from the pause menu, the key or the command. It returns to the screen it was
 * opened from, or to the world when that is null. Each frame draws through the Kit: the top bar
 * (main menu, tabs, search, edit controls, filters), the table or the tab's chart, the details of
 * the row under the cursor, the status line, and the popups stacked on their own layers. The shown
 * rows are rebuilt from the catalog, the draft, the filters, the search and the sort only after
 * changed() or when one of their sources moves. Input goes to the top popup first, then the kit,
 * then the screen's own keys, then the table.
 */
package com.eltelio.gearbalancer.client.ui;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.client.Catalog;
import com.eltelio.gearbalancer.client.Drafts;
import com.eltelio.gearbalancer.client.Prefs;
import com.eltelio.gearbalancer.client.check.CheckRunner;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Notes;
import com.eltelio.gearbalancer.core.Query;
import com.eltelio.gearbalancer.core.Sheet;
import com.eltelio.gearbalancer.core.Snapshot;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class BalanceScreen extends Screen {
    /** Height of the top bar and of the status line. */
    private static final int BAR = 24, STATUS = 14;
    /** Width of the details panel. */
    private static final int DETAILS = 220;
    /** How long a message stays on the status line. */
    private static final long SAID_FOR = 5000L;

    private final Screen parent;
    final Prefs prefs = Prefs.get();
    final Catalog catalog = Catalog.get();
    final Drafts drafts = Drafts.get();
    final Kit kit = new Kit();
    final Table table = new Table(this);
    final Filters filters = new Filters(this);
    final Edits edits = new Edits(this);
    final Details details = new Details(this);
    private final Chart chart = new Chart(this);
    private final List<Popup> popups = new ArrayList<>();

    private String search = "";
    private Query query = Query.parse("", java.util.Set.of());
    private List<Entry> rows = List.of();
    /** What the shown rows were built from; a change in any of them rebuilds the rows. */
    private List<Entry> rowsSource;
    private int rowsRevision = -1;
    private boolean dirty = true;
    private String said = "";
    private long saidAt;

    public BalanceScreen(Screen parent) {
        super(Component.translatable("gear_balancer.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Opening the screen starts a scan when there is no list yet; the catalog only advances
        // while this screen is open.
        catalog.ensure();
    }

    // ---- what the parts share ----

    Notes notes() {
        return catalog.notes();
    }

    /** The rows to show, rebuilt when something they come from changed. */
    List<Entry> rows() {
        List<Entry> source = drafts.rows(catalog.entries());
        if (dirty || source != rowsSource || catalog.revision() != rowsRevision) {
            Prefs.View view = prefs.view();
            rows = source.stream().filter(filters::passes).filter(query)
                    .sorted(Sheet.order(view.sort, view.descending, notes())).toList();
            rowsSource = source;
            rowsRevision = catalog.revision();
            dirty = false;
            table.rowsChanged(rows, source, rowsRevision);
        }
        return rows;
    }

    /** Something the rows depend on changed: they are rebuilt before they are next read. */
    void changed() {
        dirty = true;
    }

    /** A message on the status line for a few seconds. */
    void say(String message) {
        said = message;
        saidAt = System.currentTimeMillis();
    }

    String search() {
        return search;
    }

    void search(String text) {
        search = text;
        query = Query.parse(text, catalog.statKeys());
        changed();
    }

    /** A header click: the same column flips its direction, another column sorts by itself, numbers highest first. */
    void sort(String column) {
        Prefs.View view = prefs.view();
        view.descending = view.sort.equals(column) ? !view.descending : !Sheet.isText(column);
        view.sort = column;
        changed();
    }

    void zoom(int step) {
        prefs.zoom = Math.max(-2, Math.min(4, prefs.zoom + step));
    }

    private float scale() {
        return 1 + prefs.zoom * 0.125F;
    }

    void popup(Popup popup) {
        popups.add(popup);
        // A popup that owns a text field takes the keyboard at once.
        if (!popup.field().isEmpty()) kit.focus.start(popup.field(), true);
    }

    void closePopup(Popup popup) {
        if (!popups.remove(popup)) return;
        if (!popup.field().isEmpty() && kit.focus.id().equals(popup.field())) kit.focus.blur();
        popup.closed();
    }

    /** The popup on top, which takes input first, or null. */
    private Popup top() {
        return popups.isEmpty() ? null : popups.get(popups.size() - 1);
    }

    void confirm(String message, String yes, Runnable action) {
        popup(new Dialogs.Confirm(this, message, yes, true, action));
    }

    // ---- what the menus run ----

    void rescan() {
        catalog.rescan();
        say(Words.t("status.rescan"));
    }

    void askCheck() {
        confirm(Words.t("check.ask"), Words.t("menu.check"), CheckRunner::begin);
    }

    void help() {
        popup(new Dialogs.Confirm(this, Words.t("help"), Words.t("ok"), false, () -> {}));
    }

    void askSnapshot() {
        popup(new Dialogs.Prompt(this, Words.t("snapshot.name"), Words.t("snapshot.note"), "", name -> {
            try {
                Path file = catalog.saveSnapshot(name);
                say(Words.t("snapshot.saved", file.getFileName()));
            } catch (IOException broken) {
                Common.LOGGER.warn("Gear Balancer could not save a snapshot", broken);
                say(Words.t("snapshot.failed"));
            }
        }));
    }

    void openSnapshot(Path file) {
        try {
            catalog.view(Snapshot.load(file));
            table.reset();
            changed();
        } catch (IOException | RuntimeException broken) {
            Common.LOGGER.warn("Gear Balancer could not read the snapshot {}", file, broken);
            say(Words.t("snapshot.failed"));
        }
    }

    private String csv() {
        List<String> columns = prefs.view().columns;
        return Sheet.csv(rows(), columns, columns.stream().map(Words::column).toList(), notes());
    }

    void copy() {
        Minecraft.getInstance().keyboardHandler.setClipboard(csv());
        say(Words.t("copied", rows().size()));
    }

    void saveCsv() {
        Path file = Common.data().resolve("exports").resolve(prefs.tab + ".csv");
        Common.write(file, csv());
        say(Words.t("export.saved", Common.data().getParent().relativize(file).toString().replace('\\', '/')));
    }

    /** The marked rows side by side, when two to six are marked. */
    void compare() {
        List<Entry> chosen = rows().stream().filter(entry -> table.selected.contains(entry.key())).toList();
        if (chosen.size() >= 2 && chosen.size() <= 6) popup(new Compare(this, chosen));
    }

    private void tab(String tab) {
        if (tab.equals(prefs.tab)) return;
        prefs.tab = tab;
        table.reset();
        chart.reset();
        changed();
    }

    // ---- drawing ----

    /** Whether the tab shows its chart in place of the table. */
    private boolean charted() {
        return Chart.supports(prefs.tab) && prefs.charts.contains(prefs.tab);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        float scale = scale();
        int w = (int) (width / scale), h = (int) (height / scale);
        g.pose().pushMatrix();
        g.pose().scale(scale, scale);
        kit.begin(g, (int) (mouseX / scale), (int) (mouseY / scale), w, h);
        kit.fill(0, 0, w, h, Theme.window);
        edits.frame();
        topBar(w);

        int bodyH = h - BAR - STATUS;
        Entry current = prefs.details ? table.current() : null;
        int bodyW = current == null ? w : w - DETAILS;
        if (charted()) {
            chart.render(kit, 0, BAR, bodyW, bodyH);
        } else {
            table.render(kit, 0, BAR, bodyW, bodyH);
        }
        kit.unwind();
        if (current != null) {
            details.render(kit, bodyW, BAR, DETAILS, bodyH, current);
            kit.unwind();
        }
        status(w, h);

        for (int i = 0; i < popups.size(); i++) {
            Popup popup = popups.get(i);
            kit.layer(i + 1);
            kit.push();
            if (popup.shade()) kit.fill(0, 0, w, h, Theme.shadow);
            popup.layout(kit);
            kit.block(popup.x, popup.y, popup.w, popup.h);
            popup.render(kit);
            kit.unwind();
            kit.pop();
        }
        kit.end();
        g.pose().popMatrix();
    }

    private void topBar(int w) {
        kit.fill(0, 0, w, BAR, Theme.section);
        kit.fill(0, BAR - 1, w, 1, Theme.line);
        int y = 4;
        int x = 6;
        x += kit.controls.drop(x, y, kit.width(Words.t("menu")) + 20, Words.t("menu"), click -> Menus.main(this, 6, y)) + 6;
        List<String> tabs = Prefs.tabs();
        x += kit.controls.segments(x, y, tabs.stream().map(tab -> Words.t("tab." + tab)).toList(), tabs.indexOf(prefs.tab),
                index -> tab(tabs.get(index))) + 8;
        kit.focus.field("search", x, y, 140, search,
                new Focus.Field().hint(Words.t("search.hint")).max(200).bad(!query.problems.isEmpty()), this::search);
        if (!query.problems.isEmpty() && kit.hover(x, y, 140, 16)) kit.tooltip(String.join("\n", query.problems));
        int left = x + 146;

        int right = w - 6;
        if (Chart.supports(prefs.tab)) {
            boolean charted = prefs.charts.contains(prefs.tab);
            right = kit.controls.rightButton(right, y, Words.t(charted ? "view.table" : "view.chart"), 0, true, "", () -> {
                if (!prefs.charts.remove(prefs.tab)) prefs.charts.add(prefs.tab);
            }) - 4;
        }
        if (edits.on) {
            right = kit.controls.rightButton(right, y, Words.t("menu.more"), 0, true, "", () -> Menus.editMore(this, w - 160, y)) - 4;
            right = kit.controls.rightButton(right, y, Words.t("edit.save"), 2, drafts.changed() && !edits.saving(), "",
                    () -> popup(new EditDialogs.Diff(this, drafts.changes()))) - 4;
        }
        int editRight = right;
        right = kit.controls.rightButton(right, y, Words.t(edits.on ? "edit.done" : "edit"), edits.on ? 2 : 0, true, edits.denied(),
                edits::toggle);
        // While the hint is up, the button it points to is outlined.
        if (edits.hinting()) kit.outline(right - 1, y - 1, editRight - right + 2, 18, Theme.accent);
        right -= 8;
        if (right > left) filters.render(kit, right, y);
    }

    private void status(int w, int h) {
        int y = h - STATUS;
        kit.fill(0, y, w, STATUS, Theme.section);
        String state = catalog.state() == Catalog.State.SCANNING ? Words.t("status.scanning", catalog.progress())
                : Words.t("status.rows", rows().size(), catalog.entries().size());
        if (catalog.checking()) state += "  " + Words.t("status.checking");
        if (charted()) state += "  " + (prefs.tab.equals("armor") ? Words.t("status.sets", chart.setCount())
                : Words.t("status.chart", chart.pointCount(), chart.trayCount(), chart.farCount()));
        if (catalog.wornState() == Catalog.WornState.OLD || catalog.wornState() == Catalog.WornState.UNFINISHED)
            state += "  " + Words.t("status.worn." + catalog.wornState().name().toLowerCase(java.util.Locale.ROOT));
        if (catalog.viewed() != null) state += "  " + Words.t("status.snapshot", catalog.viewed().name);
        int used = kit.text(state, 6, y + 3, w / 2, Theme.soft);
        if (!said.isEmpty() && System.currentTimeMillis() - saidAt < SAID_FOR) {
            kit.text(said, 6 + used + 16, y + 3, w - used - 28, Theme.text);
        }
    }

    // ---- input ----

    private int at(double position) {
        return (int) (position / scale());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        if (kit.mouseDown(at(event.x()), at(event.y()), event.button(), event.modifiers())) return true;
        // A press beside a menu closes it; a modal dialog stays until answered.
        Popup top = top();
        if (top != null && !top.shade()) closePopup(top);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        kit.mouseUp(at(event.x()), at(event.y()));
        return true;
    }

    @Override
    public void mouseMoved(double x, double y) {
        kit.mouseMove(at(x), at(y));
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sideways, double amount) {
        return kit.mouseWheel(at(x), at(y), amount);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!kit.focus.typing()) {
            if (!popups.isEmpty() || Character.isISOControl(event.codepoint())) return false;
            // Typing on a picked cell starts its edit with that character; elsewhere over the
            // table it goes to the search box.
            if (!edits.picked().isEmpty() && table.current() != null) {
                edits.begin(table.current(), edits.picked(), "table", Character.toString(event.codepoint()));
                return true;
            }
            kit.focus.set("search");
        }
        return kit.focus.type(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        int mods = event.modifiers();
        boolean shift = (mods & 3) != 0, control = (mods & 0xC0) != 0;
        Popup top = top();
        if (top != null && top.key(key, mods)) return true;
        if (kit.key(event)) return true;
        if (key == 41) {                                        // escape
            if (top != null) closePopup(top);
            else onClose();
            return true;
        }
        // A popup holds the keyboard: the screen's keys wait until it closes.
        if (top != null) return true;
        if (control) {
            switch (key) {
                case 22 -> askSnapshot();                       // S
                case 6 -> copy();                               // C
                case 8 -> compare();                            // E
                case 29 -> edits.undo();                        // Z
                case 28 -> edits.redo();                        // Y
                case 4 -> { rows(); table.selectAll(); }        // A, over the rows as they stand now
                case 9 -> kit.focus.select("search");           // F
                case 46, 87 -> zoom(1);                         // = and keypad plus
                case 45, Kit.KEY_SUBTRACT -> zoom(-1);          // minus and keypad minus
                default -> { return false; }
            }
            return true;
        }
        if (key == 62) {                                        // F5
            rescan();
            return true;
        }
        if (key == 58) {                                        // F1
            help();
            return true;
        }
        return !charted() && table.key(key, shift, control);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        // What the screen changed is written when it closes.
        prefs.save();
        drafts.flush();
        catalog.flushNotes();
    }
}
