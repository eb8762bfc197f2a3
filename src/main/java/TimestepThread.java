/**
 * Thread whose only work is to run the owning Login's timestep method.
 */
class TimestepThread extends Thread  
{
    private final Login owner;
    
    TimestepThread ( Login owner )
    {
        super();
        this.owner = owner;
    }
    
    public void run()
    {
        owner.timestep();
    }
}
