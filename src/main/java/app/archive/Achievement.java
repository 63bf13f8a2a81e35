/*
 * Defines a fixed catalogue of purchasable unlocks as static instances, each with a store key,
 * display title and text, a per-unit credit price and whether it can be bought repeatedly.
 * allUnlocks is the registry every static helper walks: findByKey looks an entry up by key, while
 * totalCreditCost and totalQuantity sum over entries whose unlocked and selected flags are both
 * set. Those flags and quantity are mutable state on the shared static instances, so whatever sets
 * them must run before the totals are read.
 */
package app.archive;

public final class Achievement
{
    /**
     * Counts toward the totals only together with unlocked; nothing in this class sets it, so it
     * starts false.
     */
    public boolean selected;
    /**
     * Units chosen; a value of 0 is treated as 1 and written back as 1 by either total method.
     */
    public int quantity;
    public String key;
    public boolean consumable;
    public boolean unlocked;
    public String title;
    public String description;
    /**
     * Price per unit, multiplied by quantity in totalCreditCost.
     */
    public int credits;

    /**
     * Descriptions put \r between lines of text.
     */
    public static Achievement bossCedit = new Achievement("boss_cedit", false, "Unlock Alperen and Color Edit Mode", "Norvovia is completely free!\r Please support us to add new fighters and other fan stuff!", 2);
    public static Achievement cedit = new Achievement("cedit", false, "Unlock Color Edit Mode", "Norvovia is completely free!\r Please support us to add new fighters and other fan stuff!", 1);
    public static Achievement arcadeCredit = new Achievement("arcade_credit", true, "3 Credits for Eternal Challenge and Arcade Modes", "Norvovia is completely free!\r Please support us to add new fighters and other fan stuff!", 1);

    public static Achievement unlockDuke = new Achievement("unlock_duke", false, "Unlock Andre with All Colors", "", 1);
    public static Achievement unlockNagashapa = new Achievement("unlock_nagashapa", false, "Unlock Nagashapa with All Colors", "", 1);
    public static Achievement unlockRungard = new Achievement("unlock_rungard", false, "Unlock Rungard with All Colors", "", 1);
    public static Achievement unlockJaman = new Achievement("unlock_jaman", false, "Unlock Jaman with All Colors", "", 1);
    public static Achievement unlockMirei = new Achievement("unlock_mirei", false, "Unlock Mirei with All Colors", "", 2);
    public static Achievement unlockAlp = new Achievement("unlock_alp", false, "Unlock Alperen with All Colors", "", 1);
    public static Achievement netThanks = new Achievement("net_thanks", true, "Thanks for Net-Play", "We appreciate your support to keep Net-Play alive.\r - 1 credit.", 1);
    public static Achievement supportShadow = new Achievement("support_shadow", false, "Unlock Alperen and Color Edit Mode", "Norvovia is completely free!\r Please support us to add new fighters and other fan stuff!", 2);
    public static Achievement supportApollo = new Achievement("support_apollo", false, "Apollo Boss Support", "- Alperen and Color Edit mode unlocked.\r - 5 credits.", 3);
    public static Achievement supportDemonic = new Achievement("support_demonic", false, "Demonic Boss Support", "- Everything unlocked including the next downloadable fighter.\r - 5 credits.", 4);
    public static Achievement supportAngelic = new Achievement("support_angelic", false, "Angelic Boss Support", "- Everything unlocked including the next 2 downloadable fighters.\r - 5 credits.", 5);
    public static Achievement supportUltimate = new Achievement("support_ultimate", false, "Ultimate Unlocker", "- All features unlocked along with all future downloadable content.\r - 10 credits.", 10);
    /**
     * Not listed in allUnlocks, so findByKey and both totals never reach it.
     */
    public static Achievement testUnlock = new Achievement("supported", false, "Test", "", 0);
    public static Achievement current;


    /**
     * Registry of 15 entries scanned in this order by every static helper; an instance left out
     * here cannot be found by key or counted. It is declared after the instances, so under textual
     * static initialization order its elements are already non-null.
     */
    public static Achievement[] allUnlocks = 
    {
        Achievement.bossCedit,
        Achievement.cedit,
        Achievement.arcadeCredit,
        Achievement.netThanks,
        Achievement.supportShadow,
        Achievement.supportApollo,
        Achievement.supportDemonic,
        Achievement.supportAngelic,
        Achievement.supportUltimate,
        Achievement.unlockDuke,
        Achievement.unlockNagashapa,
        Achievement.unlockJaman,
        Achievement.unlockRungard,
        Achievement.unlockAlp,
        Achievement.unlockMirei,


    };

    /**
     * Private, so the only instances are the static fields above; each starts locked, unselected
     * and with quantity 0.
     */
    private Achievement(String uid, boolean isConsumable, String title, String description, int price)
    {
        this.key = uid;
        this.consumable = isConsumable;
        this.unlocked = false;
        this.title = title;
        this.description = description;
        this.credits = price;
    }

    /**
     * Sums quantity times credits over entries that are both unlocked and selected, e.g. one at
     * quantity 3 and 2 credits plus one left at quantity 0 and 1 credit gives 3*2 + 1*1 = 7.
     */
    public static int totalCreditCost()
    {
        int sum = 0;
        for (Achievement a : Achievement.allUnlocks)
        {
            if (a.unlocked && a.selected)
            {

                // Side effect: a zero quantity is stored back as 1, so a later totalQuantity sees
                // the same value.
                if (a.quantity == 0)
                    a.quantity = 1;
                sum += a.quantity * a.credits;
            }
        }
        return sum;
    }

    /**
     * Linear search returning the first entry whose key equals the argument, or null if none
     * matches; a null argument throws NullPointerException from key.equals.
     */
    public static final Achievement findByKey(String key)
    {
        for (int i = 0; i < Achievement.allUnlocks.length; i++)
        {
            if (key.equals(Achievement.allUnlocks[i].key))
                return Achievement.allUnlocks[i];
        }
        return null;
    }

    /**
     * Counts units over the same unlocked-and-selected entries as totalCreditCost, with the same
     * rewrite of 0 to 1.
     */
    public static int totalQuantity()
    {
        int total = 0;
        for (Achievement a : Achievement.allUnlocks)
        {
            if (a.unlocked && a.selected)
            {
                if (a.quantity == 0)
                    a.quantity = 1;
                total += a.quantity;
            }
        }
        return total;
    }
}
