class LoginClosure4 extends Thread  
{
    private final Login owner;
    
    LoginClosure4 ( Login owner )
    {
        super();
        this.owner = owner;
    }
    public void run()
    {
        owner.nextchannel("&CH = 2 ");
    }
  
}
