// Stand-in for the UC game SDK (a sign-in and billing service no registry here serves).
package cn.gundam.sdk.shell.open;

public class ParamInfo {
    private int gameId;

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }
}
