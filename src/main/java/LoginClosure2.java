class LoginClosure2 extends Thread  
{
    private final Login owner;
    
    LoginClosure2 ( Login owner )
    {
        super();
        this.owner = owner;
    }
    
    public void run()
    {
        owner.timestep();
    }
}
