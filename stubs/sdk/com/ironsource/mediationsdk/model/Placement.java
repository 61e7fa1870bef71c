// Stand-in for the ironSource SDK's placement: the reward that a rewarded video gives (see IronSource).
package com.ironsource.mediationsdk.model;

public class Placement {
  public final String rewardName;
  public final int rewardAmount;

  public Placement(String rewardName, int rewardAmount) {
    this.rewardName = rewardName;
    this.rewardAmount = rewardAmount;
  }

  public String getRewardName() {
    return rewardName;
  }

  public int getRewardAmount() {
    return rewardAmount;
  }
}
