package com.talvovel.droid4me.menu;

import com.talvovel.droid4me.framework.Commands;

/**
 * An options menu entry, which runs its executable when selected, and is enabled as the executable says each time the menu is prepared.
 */
public class StaticMenuCommand
    extends MenuCommand<Void>
{

  /**
   * The type argument is Void because the entry concerns no business object; the executable takes
   * no parameter.
   */
  public final Commands.StaticExecutable executable;

  public StaticMenuCommand(int titleResourceId, char numericalShortcut, char alphabeticalShortcut, int iconResourceId,
      Commands.StaticExecutable executable)
  {
    super(titleResourceId, numericalShortcut, alphabeticalShortcut, iconResourceId);
    this.executable = executable;
  }

}
