package com.talvovel.droid4me.menu;

/**
 * A menu entry: its title, shortcuts and icon, about a business object.
 */
public class MenuCommand<BusinessObjectClass>
{

  public final int titleResourceId;

  /**
   * The shortcuts and the icon are passed as they stand to the contextual menu item.
   */
  public final char numericalShortcut;

  public final char alphabeticalShortcut;

  public final int iconResourceId;

  public MenuCommand(int titleResourceId, char numericalShortcut, char alphabeticalShortcut, int iconResourceId)
  {
    this.titleResourceId = titleResourceId;
    this.numericalShortcut = numericalShortcut;
    this.alphabeticalShortcut = alphabeticalShortcut;
    this.iconResourceId = iconResourceId;
  }

}
