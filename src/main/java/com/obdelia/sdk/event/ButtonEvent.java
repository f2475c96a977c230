/*
 * Immutable button event carrying a game-action code. It is built either from a raw button id,
 * looked up through the controller's state, or directly from a game action, in which case buttonId
 * is -1.
 */
package com.obdelia.sdk.event;

import com.ixrilia.controller.Controller;

public final class ButtonEvent extends ControllerEvent
{
  public ButtonEvent(Controller controller,int buttonId,byte state)
  {
    super(controller);
    this.buttonId=buttonId;
    gameAction=controller.getState().getValue(buttonId);
  }
  
  public ButtonEvent(Controller controller,int gameAction)
  {
    super(controller);
    buttonId=-1;
    this.gameAction=gameAction;
  }
  
  public final int getGameAction()
  {
    return gameAction;
  }
  
  @Override
  public final String toString()
  {
    return super.toString()+" buttonId="+buttonId+" gameAction="+gameAction;
  }
  
  private final int buttonId;
  private final int gameAction;
}
