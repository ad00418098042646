/*
 * Holds the pure rules for daily contracts: the enums, a mutable Settings policy that is checked
 * as a whole by validate, quest Template records that reject malformed input when built, and
 * helpers for tax, name-based UUID keys and a shallow JSON shape check. Money amounts are in
 * cents, and the emerald path works in whole units of 100. Settings also turns a millisecond clock
 * into a day index and the next reset time, both offset by resetMinute.
 */
package pt.contracts.daily;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class DailyRules {
    /**
     * DAY is the number of milliseconds in a day and is the step size for day and nextReset.
     */
    public static final long DAY=86_400_000L; public enum Category{MINING,COMBAT,FARMING,FISHING,EXPLORATION,DELIVERY}
    public enum Difficulty{EASY,MEDIUM,HARD,ALL}
    public enum State{AVAILABLE,ACTIVE,COMPLETED,PENDING,PAID,EXPIRED}
    public enum Validation{NATURAL_BLOCK,NATURAL_KILL,MATURE_CROP,ROD_CATCH,NEW_BIOME,NEW_STRUCTURE,CONSUME_ITEMS}
    /**
     * A range with equal bounds is accepted; minimum must be at least 1 and maximum at most
     * 100,000,000.
     */
    public record Range(long minimum,long maximum){ public Range {
        if(minimum<1||maximum<minimum||maximum>100_000_000L) throw new IllegalArgumentException("Invalid reward range"); }}
    public static final class Settings{
        /**
         * All fields are public and mutable, and nothing checks them until validate is called.
         */
        public int easyCount=2, mediumCount=2, hardCount=1, resetMinute=0;
        public long easyMin=1_000, easyMax=2_500, mediumMin=3_000, mediumMax=6_000, hardMin=7_500, hardMax=12_000;
        public long dailyCap=30_000, allBonus=0; public int taxBps=0, taxCapBps=2_500, bonusCapBps=2_000;
        public int reputationLimit=3,easyReputation=0,mediumReputation=1,hardReputation=2;
        public boolean emeraldFallback=false,progressNotices=false;
        public Set<Category> enabled=new HashSet<>(Set.of(Category.values()));
        public Map<Category,Integer> bonuses=new EnumMap<>(Category.class);
        public Settings(){for(Category c:Category.values())bonuses.put(c,0);}
        /**
         * ALL has no range of its own and takes the hard bounds, while reputation gives ALL zero.
         */
        public Range range(Difficulty d){return switch(d){case EASY->new Range(easyMin,easyMax);case MEDIUM->new Range(mediumMin,mediumMax);case HARD,ALL->new Range(hardMin,hardMax);};}
        public int reputation(Difficulty d){return switch(d){case EASY->easyReputation;case MEDIUM->mediumReputation;case HARD->hardReputation;case ALL->0;};}
        /**
         * Returns easy entries first, then medium, then hard; with the defaults 2, 2, 1 this is
         * [EASY, EASY, MEDIUM, MEDIUM, HARD].
         */
        public List<Difficulty> distribution(){List<Difficulty> result=new ArrayList<>();for(int i=0;i<easyCount;i++)result.add(Difficulty.EASY);for(int i=0;i<mediumCount;i++)result.add(Difficulty.MEDIUM);for(int i=0;i<hardCount;i++)result.add(Difficulty.HARD);return result;}
        /**
         * Requires exactly five contracts in total, a reset minute within one day (0 to 1,439), a
         * tax no higher than its own cap, and allBonus no larger than dailyCap.
         */
        public void validate(){if(easyCount<0||mediumCount<0||hardCount<0||easyCount>5||mediumCount>5||hardCount>5||easyCount+mediumCount+hardCount!=5||resetMinute<0||resetMinute>=1_440||taxCapBps<0||taxCapBps>10_000||taxBps<0||taxBps>taxCapBps||bonusCapBps<0||bonusCapBps>10_000||reputationLimit<0||reputationLimit>100||easyReputation<0||mediumReputation<0||hardReputation<0||Math.max(easyReputation,Math.max(mediumReputation,hardReputation))>100||dailyCap<1||dailyCap>1_000_000_000L||allBonus<0||allBonus>dailyCap||enabled==null||enabled.isEmpty()||enabled.contains(null)||bonuses==null||bonuses.size()!=Category.values().length) throw new IllegalArgumentException("Invalid daily policy");
            // Building each Range here also rejects bad bounds, but only for difficulties whose
            // count is above zero. With the defaults, 2×1,000 + 2×3,000 + 7,500 = 15,500, which
            // fits under 30,000.
            long required=0;for(Difficulty d:distribution())required=Math.addExact(required,range(d).minimum());if(dailyCap<required)throw new IllegalArgumentException("Daily cap is below five minimum rewards");
            // The size check above allows six entries; this loop also rejects a missing or null
            // value for any category.
            for(Category c:Category.values()){Integer b=bonuses.get(c);if(b==null||b<0||b>bonusCapBps)throw new IllegalArgumentException("Invalid category bonus");}
            // Every bound must be a multiple of 100 cents, so converting to emeralds at 100 per
            // unit loses nothing.
            if(emeraldFallback&&(dailyCap%100!=0||allBonus%100!=0||easyMin%100!=0||easyMax%100!=0||mediumMin%100!=0||mediumMax%100!=0||hardMin%100!=0||hardMax%100!=0))throw new IllegalArgumentException("Emerald fallback requires whole-euro reward bounds");}
        /**
         * Shifts the clock back by resetMinute so days roll over at that minute, and floorDiv
         * keeps negative values correct. With resetMinute=60 and now=3,599,999, the result is
         * floorDiv(-1, DAY) = -1, which is still the previous day.
         */
        public long day(long now){return Math.floorDiv(now-resetMinute*60_000L,DAY);}
        /**
         * Start of the next day plus the offset. With resetMinute=60 and now=3,600,000, the day is
         * 0, so the result is 86,400,000 + 3,600,000 = 90,000,000.
         */
        public long nextReset(long now){return Math.addExact(Math.multiplyExact(day(now)+1,DAY),resetMinute*60_000L);}
    }
    /**
     * Validates every component in the compact constructor, so a Template cannot exist in an
     * invalid state.
     */
    public record Template(String id,String title,Category category,Difficulty difficulty,String target,int quantity,long reward,int weight,Set<String> mods,Set<String> dimensions,Set<String> biomes,boolean enabled,Validation validation){public Template{identifier(id);Objects.requireNonNull(category);Objects.requireNonNull(difficulty);
        // ALL is a settings-only difficulty and cannot be used on a template; the lowest reward
        // accepted is -1.
        if(difficulty==Difficulty.ALL||title==null||title.isBlank()||title.length()>120||title.codePoints().anyMatch(Character::isISOControl)||target==null||target.isBlank()||target.length()>180||quantity<1||quantity>1_000_000||reward<-1||reward>100_000_000L||weight<1||weight>10_000)throw new IllegalArgumentException("Invalid quest template");
        // A target is one of five fixed star selectors, a tag written as '#' plus a registry ID
        // (for example "#minecraft:logs" is checked as "minecraft:logs"), or a plain registry ID.
        if(target.startsWith("*")){if(!Set.of("*hostile","*fish","*treasure","*new_biome","*new_structure").contains(target))throw new IllegalArgumentException("Unknown quest selector");}else identifier(target.startsWith("#")?target.substring(1):target);
        // The sets are replaced with immutable copies, so later changes by the caller do not reach
        // the record; Set.copyOf also rejects null elements.
        mods=Set.copyOf(Objects.requireNonNull(mods));dimensions=Set.copyOf(Objects.requireNonNull(dimensions));biomes=Set.copyOf(Objects.requireNonNull(biomes));
        if(mods.size()>16||dimensions.size()>16||biomes.size()>64)throw new IllegalArgumentException("Too many template requirements");dimensions.forEach(DailyRules::identifier);biomes.forEach(DailyRules::identifier);for(String mod:mods)if(!mod.matches("[a-z0-9_]{1,64}"))throw new IllegalArgumentException("Invalid mod requirement");
        // When no validator is given, it is derived from the category; exploration picks
        // NEW_STRUCTURE only for the "*new_structure" target.
        if(validation==null)validation=switch(category){case MINING->Validation.NATURAL_BLOCK;case COMBAT->Validation.NATURAL_KILL;case FARMING->Validation.MATURE_CROP;case FISHING->Validation.ROD_CATCH;case EXPLORATION->target.equals("*new_structure")?Validation.NEW_STRUCTURE:Validation.NEW_BIOME;case DELIVERY->Validation.CONSUME_ITEMS;};
        // An explicit validator must belong to its category; exploration accepts either of its
        // two.
        boolean valid=switch(category){case MINING->validation==Validation.NATURAL_BLOCK;case COMBAT->validation==Validation.NATURAL_KILL;case FARMING->validation==Validation.MATURE_CROP;case FISHING->validation==Validation.ROD_CATCH;case EXPLORATION->validation==Validation.NEW_BIOME||validation==Validation.NEW_STRUCTURE;case DELIVERY->validation==Validation.CONSUME_ITEMS;};if(!valid)throw new IllegalArgumentException("Category and validator do not match");}
        /**
         * For example, "MINING:NATURAL_BLOCK:minecraft:stone".
         */
        public String objectiveKey(){return category+":"+validation+":"+target;}}
    /**
     * Expects lowercase namespace:path of at most 180 characters and returns the input, so it can
     * be used inline.
     */
    public static String identifier(String value){if(value==null||value.length()>180||!value.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"))throw new IllegalArgumentException("Invalid registry ID");return value;}
    /**
     * The bounds keep cents×bps at or below 10^13, so the product cannot overflow. Division
     * truncates: 1,234 cents at 250 bps gives 308,500/10,000 = 30.
     */
    public static long tax(long cents,int bps){if(cents<0||cents>1_000_000_000L||bps<0||bps>10_000)throw new IllegalArgumentException("Invalid tax");return cents*bps/10_000L;}
    /**
     * For EMERALD, tax is taken on whole units and then converted back to cents. At 1,000 bps,
     * 1,250 cents becomes 12 units, tax 1, so 100 cents; the leftover 50 cents is never taxed.
     */
    public static long tax(long cents,int bps,String currency){return switch(currency){case"EMERALD"->tax(cents/100,bps)*100;case"CHRONICLES"->tax(cents,bps);default->throw new IllegalArgumentException("Invalid daily currency");};}
    /** Deterministic name-based UUID derived from the UTF-8 bytes of the value. */
    public static UUID key(String value){return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));}
    /**
     * A cheap structural check run before any real parsing: a length limit and a top-level object
     * once leading whitespace is removed.
     */
    public static void jsonEnvelope(String json,int limit){if(json==null||json.length()>limit||!json.stripLeading().startsWith("{"))throw new IllegalArgumentException("Invalid daily JSON envelope");
        // Brackets inside strings are skipped, and escape handling stops \" from ending a string.
        // Nesting deeper than 16, or more than 1,024 objects and arrays in total, is rejected, as
        // is a closer with no opener.
        int depth=0,nodes=0;boolean quoted=false,escaped=false;for(int i=0;i<json.length();i++){char c=json.charAt(i);if(quoted){if(escaped)escaped=false;else if(c=='\\')escaped=true;else if(c=='"')quoted=false;continue;}if(c=='"')quoted=true;else if(c=='{'||c=='['){if(++depth>16||++nodes>1_024)throw new IllegalArgumentException("Daily JSON is too complex");}else if(c=='}'||c==']'){if(--depth<0)throw new IllegalArgumentException("Unbalanced daily JSON");}}
        // Catches an unterminated string or an unclosed container at the end of the text.
        if(quoted||depth!=0)throw new IllegalArgumentException("Unbalanced daily JSON");}
}
