/*
 * Client screen for viewing and editing daily-contract data held in a server JSON payload. Admins
 * get four tabs (settings, policy, template catalog, audit) plus a repair form opened from audit;
 * other users see only the policy form. Typed values are kept as text in `edits`, and `capture()`
 * runs before every widget rebuild so nothing typed is lost. `value()` turns stored numbers into
 * display text and `save()` parses that text back before sending a request through `DailyNetwork`.
 * When the server replies, `accept()` swaps in the new payload and rebuilds the widgets.
 */
package pt.contracts.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import pt.contracts.daily.DailyNetwork;
import pt.contracts.daily.DailyRules;

public final class DailyAdminScreen extends Screen {
    /**
     * Amounts stored as whole hundredths and shown with two decimals, e.g. 1250 appears as
     * "12.50"; a negative reward is shown blank.
     */
    private static final Set<String> MONEY = Set.of("easyMin","easyMax","mediumMin","mediumMax","hardMin","hardMax","dailyCap","allBonus","reward");
    /**
     * Basis-point values, displayed shifted two decimal places, e.g. 250 as "2.50".
     */
    private static final Set<String> PERCENT = Set.of("taxBps","taxCapBps","bonusCapBps");
    /**
     * Row order of the settings form; each `enable.<CATEGORY>` key stands for that category's
     * membership in the `enabled` array.
     */
    private static final List<String> SETTINGS = List.of("easyMin","easyMax","mediumMin","mediumMax","hardMin","hardMax","dailyCap","allBonus","taxCapBps","bonusCapBps","reputationLimit","easyReputation","mediumReputation","hardReputation","resetMinute","easyCount","mediumCount","hardCount","emeraldFallback","progressNotices","enable.MINING","enable.COMBAT","enable.FARMING","enable.FISHING","enable.EXPLORATION","enable.DELIVERY");
    /**
     * Row order of the template form used while `model` is set.
     */
    private static final List<String> MODEL = List.of("id","title","category","difficulty","target","quantity","reward","weight","validation","mods","dimensions","biomes","enabled");
    /**
     * Screen restored by the back button and by `onClose`.
     */
    private final Screen parent;
    /**
     * Gates the tab bar and the repair button; without it only the policy form is reachable.
     */
    private final boolean admin;
    /**
     * `data` is the latest server payload, `model` the template being edited (null when not
     * editing one), and `repair` the draft for the repair form.
     */
    private JsonObject data, model, repair;
    private String tab, search = "", message = "";
    /**
     * Pending text per field key; it survives widget rebuilds and overrides the source JSON in
     * `value()`. It is cleared on a tab switch, when a template is opened, and when a reply
     * message ends in "_saved".
     */
    private final Map<String, String> edits = new LinkedHashMap<>();
    /**
     * EditBoxes on the current page only, rebuilt on every `init()`.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    /**
     * Panel bounds, the form page and rows per page, and scroll offsets for the catalog list and
     * audit log.
     */
    private int x,y,w,h,page,rows,catalogScroll,logScroll;
    /**
     * `waiting` spans a sent request until a reply or the five-second timeout in `tick()`.
     */
    private boolean waiting; private long waitSince; private EditBox searchField;

    public DailyAdminScreen(Screen parent, JsonObject data, boolean admin) {
        // Admins open on settings and everyone else on policy.
        super(DailyTheme.tr(admin ? "admin" : "government")); this.parent = parent; this.data = data; this.admin = admin; this.tab = admin ? "settings" : "policy";
    }

    /**
     * Captures typed text before replacing the payload so unsaved edits outlive the refresh; only
     * a "_saved" reply discards them.
     */
    public void accept(JsonObject next) { capture(); data = next; waiting = false; message = DailyScreen.str(next, "message"); if (message.endsWith("_saved")) edits.clear(); rebuildWidgets(); }
    private void capture() { fields.forEach((key, field) -> edits.put(key, field.getValue())); if (searchField != null) search = searchField.getValue(); }
    /**
     * Dropping `model` leaves template editing, so the catalog tab reopens as a list.
     */
    private void switchTab(String key) { capture(); tab = key; model = null; page = 0; edits.clear(); fields.clear(); searchField = null; message = ""; rebuildWidgets(); }
    /**
     * Repair is checked first, then template mode; the policy form is `taxBps` followed by one
     * `bonus.<CATEGORY>` row for each category constant.
     */
    private List<String> specs() { if (tab.equals("repair")) return List.of("player","quest","progress","reason"); if (model != null) return MODEL; if (tab.equals("policy")) { List<String> v = new ArrayList<>(); v.add("taxBps"); for (DailyRules.Category c : DailyRules.Category.values()) v.add("bonus." + c.name()); return v; } return SETTINGS; }

    @Override protected void init() {
        // The panel is capped at 680x390 with an 8 px margin, and rows fit in the height left
        // after the header and footer, e.g. h=390 gives (390-117)/30 = 9 rows.
        capture(); fields.clear(); searchField = null; w = Math.min(680, width - 16); h = Math.min(390, height - 16); x = (width - w) / 2; y = (height - h) / 2; rows = Math.max(3, (h - 117) / 30);
        if (admin) {
            // Four equal tabs with 4 px gaps, e.g. w=680 gives 162 px each.
            int tabWidth = (w - 32) / 4; String[] tabs = {"settings","policy","catalog","audit"};
            for (int i = 0; i < tabs.length; i++) { final String key = tabs[i]; addRenderableWidget(DailyTheme.button(x + 10 + i * (tabWidth + 4), y + 35, tabWidth, 20, DailyTheme.tr(key), () -> switchTab(key))); }
        }
        // The catalog tab shows the list until a template is opened, then falls through to the
        // form; the repair tab also uses the form.
        if (tab.equals("catalog") && model == null) initCatalog(); else if (tab.equals("audit")) initAudit(); else initForm();
        // Seeds an empty repair draft with progress 0 before switching, so the repair form reads
        // from it.
        if (admin && tab.equals("audit")) addRenderableWidget(DailyTheme.button(x+w/2-56,y+h-29,112,20,DailyTheme.tr("repair"),()->{repair=new JsonObject();repair.addProperty("player","");repair.addProperty("quest","");repair.addProperty("progress",0);repair.addProperty("reason","");switchTab("repair");}));
        // Leaving asks the server for fresh data for the parent screen.
        int bottom = y + h - 29; addRenderableWidget(DailyTheme.button(x+12,bottom,Math.min(100,(w-36)/3),20,DailyTheme.tr("back"),()->{capture();minecraft.setScreen(parent);DailyNetwork.request("refresh",new JsonObject());}));
        // One button whose label and action follow the state: new template in the catalog list,
        // refresh in audit, save otherwise.
        Button primary = addRenderableWidget(DailyTheme.button(x+w-Math.min(130,(w-36)/3)-12,bottom,Math.min(130,(w-36)/3),20,DailyTheme.tr(tab.equals("catalog")&&model==null?"new_template":tab.equals("audit")?"refresh":"save"),()->{if(tab.equals("catalog")&&model==null)newModel();else if(tab.equals("audit"))send("refresh",new JsonObject());else save();}));
        // Blocks a second request while one is pending.
        primary.active=!waiting;
        // Paging appears only for forms; `pages` is fixed when the button is built, e.g. 26
        // settings keys at 9 rows gives 3 pages.
        if (!tab.equals("catalog") && !tab.equals("audit") || model != null) { int pages = (specs().size() + rows - 1) / rows; addRenderableWidget(DailyTheme.button(x+w/2-62,bottom,28,20,Component.literal("‹"),()->{capture();page=Math.max(0,page-1);rebuildWidgets();})); addRenderableWidget(DailyTheme.button(x+w/2+34,bottom,28,20,Component.literal("›"),()->{capture();page=Math.min(pages-1,page+1);rebuildWidgets();})); }
    }

    /**
     * The JSON that form values are read from and that `save()` copies.
     */
    private JsonObject source() { return tab.equals("repair") ? repair : model != null ? model : data.getAsJsonObject("settings"); }
    private String value(String key) {
        // Pending edits win; an `enable.` key becomes "true" only if its category name appears in
        // `enabled`.
        if (edits.containsKey(key)) return edits.get(key); JsonObject op = source(); if (key.startsWith("enable.")) { String category = key.substring(7); return Boolean.toString(DailyScreen.array(op, "enabled").asList().stream().anyMatch(v -> v.getAsString().equals(category))); }
        // Bonus values sit in the nested `bonuses` object under the bare category name.
        if (key.startsWith("bonus.")) return BigDecimal.valueOf(DailyScreen.number(op.getAsJsonObject("bonuses"), key.substring(6)), 2).toPlainString();
        // List fields are edited as one comma-joined string.
        if (key.equals("mods") || key.equals("dimensions") || key.equals("biomes")) { List<String> v = new ArrayList<>(); DailyScreen.array(op, key).forEach(e -> v.add(e.getAsString())); return String.join(",", v); }
        // Minutes since midnight shown as HH:MM, e.g. 390 becomes "06:30".
        if (key.equals("resetMinute")) { int minute = (int) DailyScreen.number(op, key); return String.format(Locale.ROOT, "%02d:%02d", minute / 60, minute % 60); }
        // A negative reward shows as blank, matching the -1 placeholder that `save()` writes for
        // blank text.
        if (MONEY.contains(key)) { long number = DailyScreen.number(op, key); return key.equals("reward") && number < 0 ? "" : BigDecimal.valueOf(number, 2).toPlainString(); }
        // Any other key is shown as its raw string.
        if (PERCENT.contains(key)) return BigDecimal.valueOf(DailyScreen.number(op, key), 2).toPlainString(); return DailyScreen.str(op, key);
    }
    /**
     * Keys drawn as on/off buttons and saved as JSON booleans.
     */
    private boolean toggle(String key) { return key.startsWith("enable.") || Set.of("emeraldFallback","progressNotices","enabled").contains(key); }
    /**
     * The page is clamped because a resize can reduce `rows`. In template mode category,
     * difficulty and validation are cycle buttons: a click moves to the next option and wraps, and
     * an unknown value (index -1) jumps to the first. Validation cycles NEW_BIOME/NEW_STRUCTURE
     * only for exploration and is otherwise a single fixed option per category; changing category
     * also resets validation to that category's default. Text boxes allow 120 characters for the
     * title, 512 for list fields and 180 otherwise. Every control is locked while `waiting`.
     */
    private void initForm() { List<String> keys = specs(); page = Math.clamp(page, 0, Math.max(0, (keys.size()-1)/rows)); for (int i = 0; i < rows && page*rows+i < keys.size(); i++) { String key = keys.get(page*rows+i); int rowY=y+69+i*30, fieldX=x+w/2-10, fieldW=w/2-5; if (model != null && Set.of("category","difficulty","validation").contains(key)) { String label = key.equals("category") || key.equals("difficulty") ? DailyTheme.tr(key + "." + value(key).toLowerCase(Locale.ROOT)).getString() : value(key); Button choice = addRenderableWidget(DailyTheme.button(fieldX,rowY,fieldW,20,Component.literal(label),()->{capture();List<String> options=key.equals("category")?Arrays.stream(DailyRules.Category.values()).map(Enum::name).toList():key.equals("difficulty")?List.of("EASY","MEDIUM","HARD"):value("category").equals("EXPLORATION")?List.of("NEW_BIOME","NEW_STRUCTURE"):List.of(switch(value("category")){case "MINING"->"NATURAL_BLOCK";case "COMBAT"->"NATURAL_KILL";case "FARMING"->"MATURE_CROP";case "FISHING"->"ROD_CATCH";default->"CONSUME_ITEMS";});edits.put(key,options.get((options.indexOf(value(key))+1)%options.size()));if(key.equals("category"))edits.put("validation",switch(value(key)){case "MINING"->"NATURAL_BLOCK";case "COMBAT"->"NATURAL_KILL";case "FARMING"->"MATURE_CROP";case "FISHING"->"ROD_CATCH";case "EXPLORATION"->"NEW_BIOME";default->"CONSUME_ITEMS";});rebuildWidgets();})); choice.active=!waiting; } else if (toggle(key)) { Button toggle=addRenderableWidget(DailyTheme.button(fieldX,rowY,fieldW,20,DailyTheme.tr(Boolean.parseBoolean(value(key))?"on":"off"),()->{capture();edits.put(key,Boolean.toString(!Boolean.parseBoolean(value(key))));rebuildWidgets();})); toggle.active=!waiting; } else { EditBox box=addRenderableWidget(new EditBox(font,fieldX,rowY,fieldW,20,fieldLabel(key))); box.setMaxLength(key.equals("title")?120:key.equals("mods")||key.equals("dimensions")||key.equals("biomes")?512:180); box.setValue(value(key)); box.setTextColor(DailyTheme.PALE); box.setEditable(!waiting); box.setTooltip(Tooltip.create(DailyTheme.tr("field_hint."+key))); fields.put(key, box); } } }
    /**
     * Category toggles and bonuses reuse the category's translation; other keys use `field.<key>`.
     */
    private Component fieldLabel(String key) { return key.startsWith("enable.") ? DailyTheme.tr("category." + key.substring(7).toLowerCase(Locale.ROOT)) : key.startsWith("bonus.") ? DailyTheme.tr("category_bonus", DailyTheme.tr("category." + key.substring(6).toLowerCase(Locale.ROOT))) : DailyTheme.tr("field." + key); }
    /**
     * Search and paging are server-side `inspect` requests, while `catalogScroll` only scrolls the
     * entries already returned. Edit deep-copies a template so form changes never touch the cached
     * catalog. Page count is a ceiling with a floor of one, e.g. total 45 at size 20 gives 3, and
     * the arrows are disabled at either end.
     */
    private void initCatalog() { int top=y+64; searchField=addRenderableWidget(new EditBox(font,x+14,top,w-150,20,DailyTheme.tr("search"))); searchField.setMaxLength(128); searchField.setValue(search); searchField.setHint(DailyTheme.tr("search")); addRenderableWidget(DailyTheme.button(x+w-127,top,112,20,DailyTheme.tr("search"),()->{capture();JsonObject input=new JsonObject();input.addProperty("search",search);input.addProperty("page",0);send("inspect",input);})); addRenderableWidget(DailyTheme.button(x+w/2-166,y+h-29,100,20,DailyTheme.tr("reload"),()->send("reload",new JsonObject()))); JsonArray catalog=DailyScreen.array(data,"catalog"); int visible=Math.max(1,(h-146)/28); catalogScroll=Math.clamp(catalogScroll,0,Math.max(0,catalog.size()-visible)); for(int i=0;i<visible&&i+catalogScroll<catalog.size();i++){final JsonObject template=catalog.get(i+catalogScroll).getAsJsonObject();addRenderableWidget(DailyTheme.button(x+w-88,y+96+i*28,73,20,DailyTheme.tr("edit"),()->{model=template.deepCopy();edits.clear();fields.clear();page=0;rebuildWidgets();}));} int current=(int)DailyScreen.number(data,"catalogPage"); int pages=Math.max(1,((int)DailyScreen.number(data,"catalogTotal")+pageSize()-1)/pageSize()); Button previous=addRenderableWidget(DailyTheme.button(x+w/2-62,y+h-29,28,20,Component.literal("‹"),()->catalogPage(Math.max(0,current-1)))); previous.active=current>0; Button next=addRenderableWidget(DailyTheme.button(x+w/2+34,y+h-29,28,20,Component.literal("›"),()->catalogPage(Math.min(pages-1,current+1)))); next.active=current+1<pages; }
    /**
     * At least 1, so the page-count division never divides by zero.
     */
    private int pageSize() { return Math.max(1,(int)DailyScreen.number(data,"catalogPageSize")); }
    /**
     * The scroll resets because the new page brings a different entry list.
     */
    private void catalogPage(int next){capture();JsonObject input=new JsonObject();input.addProperty("search",search);input.addProperty("page",next);catalogScroll=0;send("inspect",input);}
    /**
     * Uses the same row limit as `render()`, so each retry button lines up with a drawn error and
     * resends that player's name.
     */
    private void initAudit() { JsonArray errors=DailyScreen.array(data,"errors"); int limit=Math.max(1,(h-130)/30); for(int i=0;i<Math.min(errors.size(),limit);i++){JsonObject error=errors.get(i).getAsJsonObject();addRenderableWidget(DailyTheme.button(x+w-105,y+75+i*30,90,20,DailyTheme.tr("retry"),()->{JsonObject input=new JsonObject();input.addProperty("player",DailyScreen.str(error,"player"));send("retry_player",input);}));} }
    /**
     * The draft reward is -1, so the reward field opens blank.
     */
    private void newModel(){model=JsonParser.parseString("{\"id\":\"contracts:custom_quest\",\"title\":\"A royal request\",\"category\":\"DELIVERY\",\"difficulty\":\"EASY\",\"target\":\"minecraft:oak_log\",\"quantity\":64,\"reward\":-1,\"weight\":10,\"mods\":[],\"dimensions\":[],\"biomes\":[],\"enabled\":true,\"validation\":\"CONSUME_ITEMS\"}").getAsJsonObject();edits.clear();fields.clear();page=0;rebuildWidgets();}
    /**
     * Each edit is converted by key onto a copy of `source()`. A comma is accepted as the decimal
     * separator, and amounts are multiplied by 100 exactly: "12,5" becomes 1250, while "12.345"
     * fails. Time must be HH:MM with no seconds, and leftover keys must be integers. Any parse,
     * range or format exception only sets the invalid-request message and sends nothing. Repair
     * sends the bare object without a revision, and policy sends only `taxBps` and `bonuses`.
     */
    private void save(){try{capture();JsonObject input=new JsonObject();input.addProperty("revision",DailyScreen.number(data,"revision"));JsonObject next=source().deepCopy(); for(Map.Entry<String,String>entry:edits.entrySet()){String key=entry.getKey(),text=entry.getValue();if(key.startsWith("bonus."))next.getAsJsonObject("bonuses").addProperty(key.substring(6),new BigDecimal(text.replace(',','.')).movePointRight(2).intValueExact());else if(key.startsWith("enable.")){JsonArray array=next.getAsJsonArray("enabled");String category=key.substring(7);JsonArray rebuilt=new JsonArray();array.forEach(e->{if(!e.getAsString().equals(category))rebuilt.add(e);});if(Boolean.parseBoolean(text))rebuilt.add(category);next.add("enabled",rebuilt);}else if(toggle(key))next.addProperty(key,Boolean.parseBoolean(text));else if(Set.of("mods","dimensions","biomes").contains(key)){JsonArray array=new JsonArray();for(String part:text.split(","))if(!part.isBlank())array.add(part.strip());next.add(key,array);}else if(key.equals("resetMinute")){LocalTime time=LocalTime.parse(text);if(time.getSecond()!=0||time.getNano()!=0)throw new IllegalArgumentException();next.addProperty(key,time.getHour()*60+time.getMinute());}else if(MONEY.contains(key))next.addProperty(key,(key.equals("reward")&&text.isBlank())?-1L:new BigDecimal(text.replace(',','.')).movePointRight(2).longValueExact());else if(PERCENT.contains(key))next.addProperty(key,new BigDecimal(text.replace(',','.')).movePointRight(2).intValueExact());else if(tab.equals("repair")&&Set.of("player","quest","reason").contains(key)||model!=null&&Set.of("id","title","category","difficulty","target","validation").contains(key))next.addProperty(key,text.strip());else next.addProperty(key,Integer.parseInt(text));} if(tab.equals("repair"))send("repair_progress",next);else if(model!=null){model=next;input.add("template",next);send("template",input);}else if(tab.equals("policy")){input.addProperty("taxBps",DailyScreen.number(next,"taxBps"));input.add("bonuses",next.get("bonuses"));send("policy",input);}else{input.add("settings",next);send("settings",input);}}catch(RuntimeException invalid){message="daily.contracts.invalid_request";}}
    /**
     * Records the send time that `tick()` measures the timeout from.
     */
    private void send(String operation, JsonObject input){waiting=true;waitSince=System.nanoTime();DailyNetwork.request(operation,input);}
    /**
     * After 5 s (in nanoseconds) with no reply, controls unlock and a retry notice is shown.
     */
    @Override public void tick(){if(waiting&&System.nanoTime()-waitSince>5_000_000_000L){waiting=false;message="daily.contracts.retry_done";rebuildWidgets();}}

    /**
     * Left empty because `render()` draws its own dimming overlay.
     */
    @Override public void renderBackground(GuiGraphics graphics,int mx,int my,float delta){}
    /**
     * Catalog rows are drawn 2 px above their edit buttons, with a 1-based page counter. The audit
     * tab lists log entries (UTC timestamp, operation, actor, with the details shown on hover)
     * only when there are no errors; otherwise it lists errors beside their retry buttons.
     */
    @Override public void render(GuiGraphics graphics,int mx,int my,float delta){graphics.fill(0,0,width,height,0xCB111D17);DailyTheme.panel(graphics,x,y,w,h);graphics.drawString(font,title,x+15,y+15,DailyTheme.GOLD,false);Component tooltip=null;if(tab.equals("catalog")&&model==null){JsonArray catalog=DailyScreen.array(data,"catalog");int visible=Math.max(1,(h-146)/28);for(int i=0;i<visible&&i+catalogScroll<catalog.size();i++){JsonObject template=catalog.get(i+catalogScroll).getAsJsonObject();int rowY=y+94+i*28;graphics.fill(x+12,rowY,x+w-12,rowY+25,DailyTheme.PAPER);graphics.drawString(font,font.plainSubstrByWidth(DailyScreen.label(DailyScreen.str(template,"title")).getString(),w-116),x+19,rowY+4,DailyTheme.INK,false);graphics.drawString(font,font.plainSubstrByWidth(DailyScreen.str(template,"id"),w-116),x+19,rowY+15,DailyTheme.MUTED,false);}int pages=Math.max(1,((int)DailyScreen.number(data,"catalogTotal")+pageSize()-1)/pageSize());graphics.drawCenteredString(font,(DailyScreen.number(data,"catalogPage")+1L)+" / "+pages,x+w/2,y+h-23,DailyTheme.PALE);}else if(tab.equals("audit")){JsonArray errors=DailyScreen.array(data,"errors");JsonArray audit=DailyScreen.array(data,"audit");int visible=Math.max(1,(h-130)/30);if(errors.isEmpty()){int logs=Math.max(1,(h-113)/27);for(int i=0;i<logs&&i+logScroll<audit.size();i++){JsonObject entry=audit.get(i+logScroll).getAsJsonObject();int rowY=y+68+i*27;String stamp=Instant.ofEpochMilli(DailyScreen.number(entry,"at")).atOffset(ZoneOffset.UTC).toLocalDateTime().toString()+" · "+DailyScreen.str(entry,"operation");graphics.drawString(font,font.plainSubstrByWidth(stamp,w-30),x+15,rowY,DailyTheme.GOLD,false);graphics.drawString(font,font.plainSubstrByWidth(DailyScreen.str(entry,"actor"),w-30),x+15,rowY+11,DailyTheme.PALE,false);if(my>=rowY&&my<rowY+26)tooltip=Component.literal(DailyScreen.str(entry,"details"));}}else for(int i=0;i<Math.min(errors.size(),visible);i++){JsonObject error=errors.get(i).getAsJsonObject();int rowY=y+73+i*30;graphics.drawString(font,font.plainSubstrByWidth(DailyScreen.str(error,"player"),w-125),x+15,rowY,DailyTheme.GOLD,false);graphics.drawString(font,font.plainSubstrByWidth(Component.translatable(DailyScreen.str(error,"error")).getString(),w-125),x+15,rowY+12,0xFFFFB79A,false);}}
    else{List<String> keys=specs();for(int i=0;i<rows&&page*rows+i<keys.size();i++)graphics.drawString(font,font.plainSubstrByWidth(fieldLabel(keys.get(page*rows+i)).getString(),w/2-35),x+16,y+75+i*30,DailyTheme.PALE,false);graphics.drawCenteredString(font,(page+1)+" / "+Math.max(1,(keys.size()+rows-1)/rows),x+w/2,y+h-23,DailyTheme.GOLD);}
    // Widgets are drawn after the panel, and the tooltip last so it stays on top.
    if(!message.isBlank())graphics.drawCenteredString(font,font.plainSubstrByWidth(Component.translatable(message).getString(),w-24),x+w/2,y+h-46,0xFFFFC8A1);super.render(graphics,mx,my,delta);if(tooltip!=null)graphics.renderTooltip(font,font.split(tooltip,Math.min(360,width-24)),mx,my);}

    /**
     * Scrolling up lowers the offset one row per notch. The catalog's upper bound is applied by
     * `initCatalog` on rebuild; the audit log clamps here and needs no rebuild, since rendering
     * reads `logScroll` directly.
     */
    @Override public boolean mouseScrolled(double mx,double my,double dx,double dy){if(tab.equals("catalog")&&model==null){catalogScroll=Math.max(0,catalogScroll-(int)Math.signum(dy));rebuildWidgets();return true;}if(tab.equals("audit")){logScroll=Math.clamp(logScroll-(int)Math.signum(dy),0,Math.max(0,DailyScreen.array(data,"audit").size()-1));return true;}return super.mouseScrolled(mx,my,dx,dy);}
    @Override public boolean isPauseScreen(){return false;}
    /**
     * Unlike the back button, this returns to the parent without requesting a refresh.
     */
    @Override public void onClose(){minecraft.setScreen(parent);}
}
